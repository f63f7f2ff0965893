package de.rallarix.gedaechtnistraining.update

import java.util.concurrent.ConcurrentHashMap

/**
 * Process-wide map from a session id to its completion callback.
 */
class InstallRegistry {
    /**
     * Concurrent, because callbacks may be added and removed from different threads.
     */
    val pending = ConcurrentHashMap<Int, (InstallOutcome) -> Unit>()

    companion object {
        val shared = InstallRegistry()
    }
}
