package de.rallarix.gedaechtnistraining.update

/** Neutrale Momentaufnahme einer PackageInstaller.SessionInfo. */
data class SessionLite(val id: Int, val committed: Boolean)
