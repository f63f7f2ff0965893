package de.rallarix.gedaechtnistraining.export

import java.security.SecureRandom

/**
 * Report file names: a fixed prefix, [SUFFIX_LENGTH] random characters and the extension.
 * [next] gives a number from 0 below its bound.
 */
class ExportNames(private val next: (Int) -> Int) {
    constructor() : this(SecureRandom().let { random -> { bound: Int -> random.nextInt(bound) } })

    fun generate(extension: String): String =
        PREFIX + (1..SUFFIX_LENGTH).map { ALPHABET[next(ALPHABET.length)] }.joinToString("") + "." + extension

    fun isReportName(name: String?): Boolean = name != null && REPORT_NAME.matches(name)

    private companion object {
        const val PREFIX = "Rho-Labs-Export-"
        const val ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789"
        const val SUFFIX_LENGTH = 10
        val REPORT_NAME = Regex("Rho-Labs-Export-[a-z0-9]{10}\\.(csv|pdf)")
    }
}
