package de.rallarix.gedaechtnistraining.license

import java.time.DateTimeException
import java.time.LocalDate

/**
 * RL1 date semantics: calendar math, never time-of-day epoch math.
 */
internal object Rl1Dates {
    private val ISSUED_AT = Regex("""\d{4}-\d{2}-\d{2}""")

    /** Parses yyyy-MM-dd as epoch milliseconds; invalid calendar dates (e.g. 2026-02-31) give null. */
    fun parseIssuedAt(issuedAt: String): Long? {
        // A full-string match guarantees the fixed substring offsets below exist.
        if (!ISSUED_AT.matches(issuedAt)) return null
        return try {
            // Gives midnight UTC, so 1970-01-02 becomes 1 × 86,400,000 = 86400000.
            LocalDate.of(
                issuedAt.substring(0, 4).toInt(),
                issuedAt.substring(5, 7).toInt(),
                issuedAt.substring(8, 10).toInt(),
            ).toEpochDay() * 86_400_000L
        } catch (e: DateTimeException) {
            null
        }
    }
}
