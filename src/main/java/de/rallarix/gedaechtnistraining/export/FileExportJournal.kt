package de.rallarix.gedaechtnistraining.export

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException

/**
 * The open exports as a JSON array in [file]; a missing file is an empty journal, a damaged one
 * fails.
 */
class FileExportJournal(private val file: File) {
    fun read(): List<OpenExport> {
        if (!file.exists()) return emptyList()
        val array = JSONArray(file.readText(Charsets.UTF_8))
        return (0 until array.length()).map { index ->
            val entry = array.getJSONObject(index)
            OpenExport(entry.getString("id"), entry.getString("target"), entry.getString("state"))
        }
    }

    /** Replaces the journal through a temporary file, so a reader sees the old or the new list. */
    fun write(entries: List<OpenExport>) {
        val array = JSONArray()
        entries.forEach { array.put(JSONObject().put("id", it.id).put("target", it.target).put("state", it.state)) }
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(array.toString(), Charsets.UTF_8)
        if (!tmp.renameTo(file)) {
            tmp.delete()
            throw IOException("Exportjournal konnte nicht geschrieben werden.")
        }
    }
}
