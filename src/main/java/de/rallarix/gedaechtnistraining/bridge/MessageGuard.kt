/*
 * Scans raw bridge text without building a JSON tree. The tooDeep function counts bracket nesting
 * outside string literals and stops as soon as the nesting exceeds the limit. The topLevelId
 * function extracts the root object's numeric id from the start of the text, so that an error
 * reply can still be addressed when full parsing is skipped or fails.
 */
package de.rallarix.gedaechtnistraining.bridge

object MessageGuard {
    const val MAX_DEPTH = 128

    fun tooDeep(raw: String, limit: Int = MAX_DEPTH): Boolean {
        var depth = 0
        var inString = false
        var escaped = false
        for (c in raw) {
            if (inString) {
                when {
                    // Tracking escapes keeps an escaped quote from ending the string, so brackets
                    // inside strings are never counted.
                    escaped -> escaped = false
                    c == '\\' -> escaped = true
                    c == '"' -> inString = false
                }
            } else when (c) {
                '"' -> inString = true
                '{', '[' -> if (++depth > limit) return true
                '}', ']' -> if (depth > 0) depth--
            }
        }
        return false
    }

    /**
     * Finds the top-level "id" while ignoring equally named keys nested
     * inside parameter values. This only tokenizes JSON structure and does
     * not build a value tree.
     */
    fun topLevelId(raw: String, scan: Int = 1024): Int? {
        // By default only the first 1024 characters are scanned, so an id that appears later
        // yields null.
        val limit = minOf(raw.length, scan)
        var depth = 0
        var index = 0
        while (index < limit) {
            val c = raw[index]
            if (c == '"') {
                val start = index + 1
                var end = start
                while (end < limit && raw[end] != '"') {
                    if (raw[end] == '\\') end++
                    end++
                }
                // A string that is still unterminated within the scanned window yields null.
                if (end >= limit) return null
                // Depth 1 means the key sits directly inside the root object, so equally named
                // keys at deeper levels are skipped.
                if (depth == 1 && raw.substring(start, end) == "id") {
                    var pos = end + 1
                    while (pos < limit && raw[pos] in " \t\n\r") pos++
                    if (pos >= limit || raw[pos] != ':') { index = end + 1; continue }
                    pos++
                    while (pos < limit && raw[pos] in " \t\n\r") pos++
                    val digitsStart = pos
                    // Accepts 1 to 9 digits followed by a comma, a closing brace or whitespace.
                    // For example, "id": 42, yields 42, while 0, a minus sign, a fraction or ten
                    // digits yield null.
                    while (pos < limit && raw[pos] in '0'..'9') pos++
                    if (pos != digitsStart && pos - digitsStart <= 9 &&
                        pos < limit && (raw[pos] == ',' || raw[pos] == '}' || raw[pos] in " \t\n\r")
                    ) return raw.substring(digitsStart, pos).toIntOrNull()?.takeIf { it > 0 }
                    // Once a top-level id key followed by a colon has been found, an unusable
                    // value ends the scan instead of looking for a later id.
                    return null
                }
                index = end + 1
                continue
            }
            when (c) {
                '[', '{' -> depth++
                ']', '}' -> depth--
            }
            index++
        }
        return null
    }
}
