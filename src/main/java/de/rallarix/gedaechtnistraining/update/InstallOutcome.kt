package de.rallarix.gedaechtnistraining.update

/**
 * UserActionRequired hands over the launch action instead of running it, so the receiver decides
 * when to start it.
 */
sealed class InstallOutcome {
    /** The install succeeded. */
    object Success : InstallOutcome()

    /** The install was cancelled or declined. */
    object Aborted : InstallOutcome()

    /** The install failed; [detail] describes why. */
    class Failed(
        val detail: String,
        val local: Boolean = false,
        val beforeCommit: Boolean = false
    ) : InstallOutcome()

    /** The installer needs a user action; [launch] starts it. */
    class UserActionRequired(val launch: () -> Unit) : InstallOutcome()
}
