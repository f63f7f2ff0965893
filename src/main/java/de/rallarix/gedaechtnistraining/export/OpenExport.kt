package de.rallarix.gedaechtnistraining.export

/**
 * An export that was started and not finished. [state] "writing" marks an entry recorded before
 * the app could secure its right to delete it later.
 */
data class OpenExport(val id: String, val target: String, val state: String = OPEN) {
    companion object {
        const val OPEN = "open"
        const val WRITING = "writing"
    }
}
