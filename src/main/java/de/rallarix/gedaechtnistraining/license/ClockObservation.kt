package de.rallarix.gedaechtnistraining.license

/**
 * Outcome of a time-anchor observation.
 */
data class ClockObservation(
    val now: Long,
    val serverNow: Long,
    val offlineUntil: Long,
    /** Whether the system clock was set back. */
    val rolledBack: Boolean,
    val usable: Boolean,
    /** Clock/anchor error text, if any. */
    val error: String?,
    /** Whether the time reservation has to be renewed. */
    val renewalRequired: Boolean,
    val clockReason: String?,
    val resumeAt: Long?,
)
