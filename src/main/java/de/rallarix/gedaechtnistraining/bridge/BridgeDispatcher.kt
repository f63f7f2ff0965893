package de.rallarix.gedaechtnistraining.bridge

/**
 * Parameters after ';' are dropped, so "text/CSV; charset=utf-8" gives ("text/csv", "csv").
 */
fun normalizeMime(input: String): Pair<String, String> {
    // Lowercases ASCII letters only
    val mime = input.substringBefore(';').trim()
        .map { if (it in 'A'..'Z') it + 32 else it }
        .joinToString("")
    return when (mime) {
        "text/csv" -> mime to "csv"
        "application/pdf" -> mime to "pdf"
        else -> throw IllegalStateException("Nicht unterstützter Dateityp.")
    }
}
