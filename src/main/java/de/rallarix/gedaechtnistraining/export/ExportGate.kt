package de.rallarix.gedaechtnistraining.export

/**
 * One current export per epoch. [cancel] ends the current export and starts a new epoch, so a
 * save that was requested in an older epoch is refused.
 */
class ExportGate<T : Any> {
    private var epoch = 0L
    private var current: T? = null

    @Synchronized
    fun epoch(): Long = epoch

    /** Null when [request] became current, or the error code. */
    @Synchronized
    fun begin(epoch: Long, request: T): String? = when {
        epoch != this.epoch -> "cancelled"
        current != null -> "busy"
        else -> { current = request; null }
    }

    @Synchronized
    fun peek(): T? = current

    @Synchronized
    fun current(request: T, epoch: Long): Boolean = current === request && epoch == this.epoch

    /** Runs [block] while [request] is current, else returns null. */
    @Synchronized
    fun <R> withCurrent(request: T, epoch: Long, block: () -> R): R? =
        if (current(request, epoch)) block() else null

    /**
     * Publishes through [publish] while [request] is current; afterwards no cancel reaches it.
     * False when the request is no longer current.
     */
    @Synchronized
    fun commit(request: T, epoch: Long, publish: () -> Unit): Boolean {
        if (!current(request, epoch)) return false
        publish()
        current = null
        return true
    }

    @Synchronized
    fun finish(request: T) {
        if (current === request) current = null
    }

    /** Starts a new epoch and returns the request it ended. */
    @Synchronized
    fun cancel(): T? {
        epoch++
        return current.also { current = null }
    }
}
