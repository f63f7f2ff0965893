/*
 * Pairs a platform installer session id with whether it was committed.
 */
package de.rallarix.gedaechtnistraining.update

data class InstallSession(val id: Int, val committed: Boolean)
