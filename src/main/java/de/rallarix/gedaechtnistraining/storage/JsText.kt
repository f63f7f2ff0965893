package de.rallarix.gedaechtnistraining.storage

import org.json.JSONObject

/**
 * JavaScript's rules for text and truth, so stored data is judged as the web app judges it.
 */
object JsText {
    private fun whitespace(c: Char): Boolean =
        c == '\uFEFF' || c == '\u0009' || c == '\u000B' || c == '\u000C' || Character.getType(c) == Character.SPACE_SEPARATOR.toInt() ||
            c == '\n' || c == '\r' || c == '\u2028' || c == '\u2029'

    /** String.prototype.trim: removes white space and line terminators at both ends. */
    fun trim(text: String): String = text.trim(::whitespace)

    /** JavaScript truthiness: false, 0, NaN, "", null and undefined are false. */
    fun truthy(value: Any?): Boolean = when (value) {
        null, JSONObject.NULL -> false
        is Boolean -> value
        is String -> value.isNotEmpty()
        is Number -> value.toDouble().let { it != 0.0 && !it.isNaN() }
        else -> true
    }
}
