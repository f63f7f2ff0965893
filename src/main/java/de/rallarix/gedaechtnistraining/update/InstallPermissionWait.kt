package de.rallarix.gedaechtnistraining.update

/**
 * Returning-host state for the "install unknown apps" permission flow, kept Android-free.
 *
 * Permission is checked only from a resume that follows the Settings result. At most one request dialog is
 * open at a time.
 *
 * Not thread-safe by itself: callers must confine every transition to a single thread.
 */
internal class InstallPermissionWait {

    var awaiting = false
        private set

    var requestOpen = false
        private set

    var settingsFinished = false
        private set

    /**
     * Starts a new waiting session. Returns true when a dialog should be launched; false when one is
     * already open. Clears any settled flag from an earlier cycle so a stale settings return can never pair
     * with this one.
     */
    fun begin(): Boolean {
        awaiting = true
        settingsFinished = false
        // awaiting stays set, so the dialog that is already open still advances this session when
        // its result arrives.
        if (requestOpen) return false
        requestOpen = true
        return true
    }

    /** The dialog could not be launched: close the just-opened session so the host cannot wedge. */
    fun launchFailed() {
        awaiting = false
        settingsFinished = false
        requestOpen = false
    }

    /** Clears a pending waiting session; an open request stays open. */
    fun cancel() {
        // requestOpen is left true, so begin() cannot launch a second dialog while the earlier one
        // is still showing.
        awaiting = false
        settingsFinished = false
    }

    /** A new user wish: cancel the current session and release its candidate before requesting a fresh dialog. */
    fun userWish(releaseCandidate: () -> Unit, requestDialog: () -> Boolean): Boolean {
        // Cancelling first means a result arriving during the release cannot mark the old session
        // finished.
        cancel()
        releaseCandidate()
        return requestDialog()
    }

    /** The permission dialog result closes the open request. Only an active session may progress afterwards. */
    fun onSettingsResult() {
        requestOpen = false
        // For a cancelled session only the request closes; settingsFinished stays false, so
        // returned() stays false.
        if (awaiting) settingsFinished = true
    }

    /**
     * Whether the current resume follows a finished Settings request of an active session with every guard passing.
     */
    fun returned(alive: Boolean, resumed: Boolean, resumeChecked: Boolean, ready: Boolean, hostFailed: Boolean): Boolean {
        return awaiting && settingsFinished && alive && resumed && resumeChecked && ready && !hostFailed
    }
}
