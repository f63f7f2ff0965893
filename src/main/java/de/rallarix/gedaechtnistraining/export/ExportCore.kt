package de.rallarix.gedaechtnistraining.export

import org.json.JSONObject

/**
 * Writes one export through its destination and gives the reply. The entry is judged before it
 * is written, [cancelled] is asked between the steps, and after a failure or a cancel what was
 * written is deleted; a failed delete is reported as a leftover.
 */
class ExportCore(private val names: ExportNames) {
    fun process(
        destination: ExportDestination,
        id: String,
        target: String,
        name: String,
        bytes: ByteArray,
        beforePublish: () -> Boolean,
        registerBeforePublish: () -> Unit,
        commit: (publish: () -> Unit) -> Boolean,
        cancelled: () -> Boolean,
    ): JSONObject {
        val displayName = try {
            judge(destination, id, name)
        } catch (_: Exception) {
            null
        }
        // A rejected entry is left alone unless the app created it itself.
        if (displayName == null) {
            return if (destination.insertedByApp(id)) failed(destination, id, "target_rejected") else ExportResults.error("target_rejected")
        }
        if (cancelled()) return failed(destination, id, "cancelled")
        return try {
            registerBeforePublish()
            if (cancelled()) return failed(destination, id, "cancelled")
            destination.open(id).use { it.write(bytes) }
            if (cancelled() || !beforePublish()) return failed(destination, id, "cancelled")
            if (!commit { destination.publish(id) }) return failed(destination, id, "cancelled")
            ExportResults.success(target, displayName)
        } catch (_: Exception) {
            failed(destination, id, "write_failed")
        }
    }

    /**
     * The display name if the entry may take the report: a trusted, empty entry whose name is the
     * app's own report name, or, where the user named it, ends in the report's extension.
     */
    private fun judge(destination: ExportDestination, id: String, name: String): String? {
        if (!destination.trusted(id)) return null
        val displayName = destination.displayName(id) ?: return null
        val size = destination.size(id)
        if (size != null && size != 0L) return null
        val fits = if (destination.insertedByApp(id)) {
            names.isReportName(displayName)
        } else {
            displayName.endsWith("." + name.substringAfterLast('.'), ignoreCase = true)
        }
        return displayName.takeIf { fits }
    }

    private fun failed(destination: ExportDestination, id: String, code: String): JSONObject {
        val deleted = try {
            destination.delete(id)
        } catch (_: Exception) {
            false
        }
        return ExportResults.error(code, leftover = !deleted)
    }
}
