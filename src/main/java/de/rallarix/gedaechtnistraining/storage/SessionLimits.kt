/*
 * Checks a session JSONObject against a nesting limit of 32 levels and a size limit of 1 MiB
 * before it is stored, and returns a German message for the limit that was broken. violation runs
 * the depth check first, so a session that is too deep gets TOO_DEEP without being serialized.
 */
package de.rallarix.gedaechtnistraining.storage

import org.json.JSONArray
import org.json.JSONObject

/**
 * Größen- und Tiefenbegrenzung für Sitzungen vor dem Speichern.
 */
object SessionLimits {
    const val MAX_BYTES = 1_048_576
    const val MAX_DEPTH = 32

    const val TOO_DEEP = "Die Sitzung ist zu tief verschachtelt und wurde nicht gespeichert (höchstens 32 Ebenen)."
    const val TOO_LARGE = "Die Sitzung ist zu groß und wurde nicht gespeichert (höchstens 1 MiB)."

    /** True, falls die Verschachtelung tiefer als [limit] ist. Iterativ (kein StackOverflow). */
    fun depthExceeds(session: JSONObject, limit: Int = MAX_DEPTH): Boolean {
        val stack = ArrayDeque<Pair<Any, Int>>()
        // The root counts as depth 1, and each nested object or array adds one, so an object
        // inside an array inside the session sits at depth 3; plain values are never pushed, so
        // they add no level.
        stack.addLast(session to 1)
        while (stack.isNotEmpty()) {
            val (node, depth) = stack.removeLast()
            if (depth > limit) return true
            when (node) {
                is JSONObject -> {
                    for (key in node.keys()) {
                        val child = node.opt(key)
                        if (child is JSONObject || child is JSONArray) stack.addLast(child to depth + 1)
                    }
                }
                is JSONArray -> for (i in 0 until node.length()) {
                    val child = node.opt(i)
                    if (child is JSONObject || child is JSONArray) stack.addLast(child to depth + 1)
                }
            }
        }
        return false
    }

    /** Fehlermeldung, falls die Sitzung die Grenzen verletzt – sonst null. */
    fun violation(session: JSONObject): String? {
        if (depthExceeds(session)) return TOO_DEEP
        // Size is counted in UTF-8 bytes of the compact JSON text rather than in characters, so an
        // umlaut costs two of the 1_048_576 allowed bytes.
        val bytes = session.toString().toByteArray(Charsets.UTF_8)
        if (bytes.size > MAX_BYTES) return TOO_LARGE
        return null
    }
}
