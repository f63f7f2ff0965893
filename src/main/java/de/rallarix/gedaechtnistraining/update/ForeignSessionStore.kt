package de.rallarix.gedaechtnistraining.update

import java.io.IOException

/**
 * Durable store of install-session ids known to belong to another installer owner.
 */
interface ForeignSessionStore {

    /** The previously recorded foreign ids, or an empty set when nothing was recorded. */
    fun load(): Set<Int>

    /** Durably replaces the recorded foreign ids. Throws when persistence fails. */
    @Throws(IOException::class)
    fun save(ids: Set<Int>)

    /** Nothing is persisted. */
    object None : ForeignSessionStore {
        // A fresh empty set on every load, so no foreign id survives between loads.
        override fun load(): Set<Int> = emptySet()
        // Never throws, so a save can never fail here.
        override fun save(ids: Set<Int>) = Unit
    }
}
