package de.rallarix.gedaechtnistraining.update

/**
 * Possible outcomes when starting an install is requested.
 */
enum class InstallStart {
    RESERVED,
    STARTED,
    NO_UPDATE,
    CANDIDATE_CHANGED,
    /** Trainingsrunde läuft. */
    ROUND_ACTIVE,
    /** Eine Installation läuft bereits. */
    ALREADY_RUNNING,
}
