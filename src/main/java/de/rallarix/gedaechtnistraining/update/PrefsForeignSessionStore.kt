/*
 * Persists installer session ids as a string set in private SharedPreferences; loading skips
 * unparsable entries, and saving throws when the write fails.
 */
package de.rallarix.gedaechtnistraining.update

import android.content.Context
import android.content.SharedPreferences
import java.io.IOException

/** SharedPreferences-Store für fremde Session-IDs. */
class PrefsForeignSessionStore(context: Context) : ForeignSessionStore {

    /**
     * Uses applicationContext, so the store keeps no reference to the context it was given.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences("rallarix_update_foreign_sessions", Context.MODE_PRIVATE)

    /**
     * A missing key yields an empty set, and entries that are not integers are dropped, so {"7",
     * "x"} loads as {7}.
     */
    override fun load(): Set<Int> =
        prefs.getStringSet(KEY, null)?.mapNotNull { it.toIntOrNull() }?.toSet() ?: emptySet()

    @Throws(IOException::class)
    override fun save(ids: Set<Int>) {
        // commit statt apply, damit ein Fehlschlag erkannt wird.
        val ok = prefs.edit().putStringSet(KEY, ids.map { it.toString() }.toSet()).commit()
        if (!ok) throw IOException("Speichern fehlgeschlagen")
    }

    private companion object {
        const val KEY = "ids"
    }
}
