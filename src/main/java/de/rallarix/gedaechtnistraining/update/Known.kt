package de.rallarix.gedaechtnistraining.update

/** Wissensstand über den installierten Zustand. */
internal enum class Known { UNKNOWN, LIVE, NONE }
