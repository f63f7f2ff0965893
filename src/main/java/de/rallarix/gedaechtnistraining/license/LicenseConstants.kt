package de.rallarix.gedaechtnistraining.license

/**
 * Konstanten der Lizenzschicht, die an mehreren Stellen gebraucht werden.
 */
object LicenseConstants {
    /** Ein Tag in Millisekunden. */
    const val DAY_MS: Long = 24L * 60 * 60 * 1000

    /** Oeffentlicher Lizenzschluessel (Base64). */
    const val LICENSE_PUBLIC_KEY_B64: String = "1wNF9LxIlz3oCnzFV5W6PZtmOdjswcS15TiTi2/EFjc="

    /** Lizenzfunktionen des Nur-Lesen-Modus. */
    val READ_ONLY_FEATURES: List<String> = listOf("multiProfile", "statistics", "export")

    /** Meldung bei abweichender Bindung. */
    val MSG_BINDING: String get() = HostMessages.BINDING_MISMATCH.text

    /** Meldung, wenn kein Fingerabdruck verfuegbar ist. */
    val MSG_FINGERPRINT_UNAVAILABLE: String get() = HostMessages.FINGERPRINT_UNAVAILABLE.text

    /** Standard-Meldung, wenn eine gueltige Lizenz fehlt. */
    const val MSG_LICENSE_REQUIRED: String = "Gültige Lizenz erforderlich."

    /** Meldung, wenn die Lizenz eine benoetigte Berechtigung nicht gewaehrt. */
    const val MSG_FEATURE_MISSING: String = "Lizenzberechtigung fehlt."

    /** Kanaele des Nur-Lesen-Modus. */
    val READ_ONLY_CHANNELS: Set<String> = setOf(
        "list-patients", "load-sessions", "load-ablauf-templates",
        "load-ablauf-results", "delete-patient-data", "clear-patient-sessions",
        "delete-ablauf-template", "get-data-path",
    )

    /** Kanal, der einen Export beginnt. */
    const val CHANNEL_EXPORT_BEGIN: String = "export-begin"
}
