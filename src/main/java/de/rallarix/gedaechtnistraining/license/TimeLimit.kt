/*
 * Millisecond spans for trial length, offline grace, refresh and forward reservation.
 */
package de.rallarix.gedaechtnistraining.license

data class TimeLimit(
    val durationMs: Long,
    val offlineMs: Long,
    val refreshMs: Long,
    val reservationMs: Long,
)
