package de.rallarix.gedaechtnistraining.update

/**
 * Watchdog für hängende Installationen: meldet, wenn eine sichtbare
 * Zwischenphase länger als ihre Grenze unverändert bleibt.
 *
 * Reine JVM-Logik.
 */
class InstallWatchdog(
    private val checkingLimitMs: Long = CHECKING_LIMIT_MS,
    private val preparingLimitMs: Long = PREPARING_LIMIT_MS,
) {
    private var watched: InstallPhase = InstallPhase.NONE
    private var since: Long = 0L

    /** true ⇒ diese Phase steht seit mindestens ihrer Grenze unverändert an. */
    fun hung(phase: InstallPhase, nowMs: Long): Boolean {
        // Any phase change restarts the clock, so leaving CHECKING and returning starts a fresh
        // two minutes.
        if (phase != watched) {
            watched = phase
            since = nowMs
        }
        // Phases without a limit never count as hung but still reset the tracked phase.
        val limit = when (phase) {
            InstallPhase.CHECKING -> checkingLimitMs
            InstallPhase.PREPARING -> preparingLimitMs
            else -> return false
        }
        // E.g. CHECKING first seen at 10_000 ms is hung from 130_000 ms.
        return nowMs - since >= limit
    }

    companion object {
        /** 2 Min. */
        const val CHECKING_LIMIT_MS: Long = 2 * 60 * 1_000L
        /** 20 Min. */
        const val PREPARING_LIMIT_MS: Long = 20 * 60 * 1_000L
    }
}
