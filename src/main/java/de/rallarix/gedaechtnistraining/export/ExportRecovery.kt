package de.rallarix.gedaechtnistraining.export

/**
 * Keeps the journal of open exports, one entry per id, and at the next start removes what they
 * left behind through the destination of their target.
 */
class ExportRecovery(
    private val journal: FileExportJournal,
    private val destinationFor: (target: String) -> ExportDestination,
) {
    private val entries = LinkedHashMap<String, OpenExport>()
    private var loaded = false

    private fun load() {
        if (!loaded) {
            journal.read().forEach { entries[it.id] = it }
            loaded = true
        }
    }

    @Synchronized
    fun add(entry: OpenExport) {
        load()
        entries[entry.id] = entry
        journal.write(entries.values.toList())
    }

    @Synchronized
    fun remove(entry: OpenExport) {
        load()
        if (entries.remove(entry.id) != null) journal.write(entries.values.toList())
    }

    /**
     * Deletes the leftover of each journaled export. An entry whose delete fails stays for the
     * next start, unless it was recorded while writing, when the app may hold no right to delete.
     */
    @Synchronized
    fun recover() {
        load()
        for (entry in entries.values.toList()) {
            val destination = destinationFor(entry.target)
            val deleted = try {
                destination.trusted(entry.id) && destination.delete(entry.id)
            } catch (_: Exception) {
                false
            }
            if (deleted || entry.state == OpenExport.WRITING) entries.remove(entry.id)
        }
        journal.write(entries.values.toList())
    }
}
