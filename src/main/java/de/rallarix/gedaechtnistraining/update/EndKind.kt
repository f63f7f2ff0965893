package de.rallarix.gedaechtnistraining.update

/**
 * Ways an installer session can end.
 */
internal enum class EndKind {
    CANCELLED,

    /**
     * Kept apart from CANCELLED so an expired deadline is reported as its own end.
     */
    TIMEOUT,

    LAUNCH_FAILED
}
