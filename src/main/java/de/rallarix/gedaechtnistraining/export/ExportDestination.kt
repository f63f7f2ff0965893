package de.rallarix.gedaechtnistraining.export

import java.io.OutputStream

/**
 * Where an export is written; [id] is the entry's URI.
 */
interface ExportDestination {
    fun trusted(id: String): Boolean
    /** Whether the app itself created the entry (and named it). */
    fun insertedByApp(id: String): Boolean = false
    fun displayName(id: String): String?
    /** The current size, or null when unknown. */
    fun size(id: String): Long?
    fun open(id: String): OutputStream
    fun delete(id: String): Boolean
    /** Makes the written entry visible. */
    fun publish(id: String)
}
