package de.rallarix.gedaechtnistraining.export

/**
 * At most one request waits for the document picker.
 */
class PickerSlot<T : Any> {
    private var waiting: T? = null

    /** False while another request waits. */
    @Synchronized
    fun begin(request: T): Boolean {
        if (waiting != null) return false
        waiting = request
        return true
    }

    /** The waiting request, which leaves the slot. */
    @Synchronized
    fun take(): T? = waiting.also { waiting = null }
}
