/*
 * Collects the app's user-facing host messages as fixed HostMessage values, each with an id, a
 * German text and a source note. The all list gathers the eight messages, and byId searches that
 * list in order, returning the first match or null for an unknown id.
 */
package de.rallarix.gedaechtnistraining.license

/**
 * Registry of the host messages raised by this app.
 */
object HostMessages {
    /** Message ids. */
    object Id {
        /**
         * Ids follow the HM-NN pattern; byId compares them as exact strings, so case and the
         * hyphen must match.
         */
        const val HM_01 = "HM-01"
        const val HM_02 = "HM-02"
        const val HM_03 = "HM-03"
        const val HM_04 = "HM-04"
        const val HM_05 = "HM-05"
        const val HM_06 = "HM-06"
        const val HM_07 = "HM-07"
        const val HM_08 = "HM-08"
    }

    /**
     * Used when the licence binding is missing or belongs to another device; the text asks the
     * user to activate again.
     */
    val BINDING_MISMATCH = HostMessage(
        id = Id.HM_01,
        text = "Die Lizenzbindung fehlt oder gehört zu einem anderen Gerät. " +
            "Bitte erneut aktivieren.",
        source = "main.js:356",
    )

    /**
     * Pairs with TIME_PROOF_UNREADABLE: this one covers a time proof that is unavailable, the
     * other one that is unreadable, and both give the same restart-then-support advice.
     */
    val TIME_PROOF_UNAVAILABLE = HostMessage(
        id = Id.HM_02,
        text = "Der Zeitnachweis dieses Tablets ist nicht verfügbar. " +
            "Bitte starte die App neu; besteht das Problem weiter, " +
            "wende dich an den Support (info@acmesoft.example).",
        source = "windows-demo-vault.cjs:19, :23",
    )

    val TIME_PROOF_UNREADABLE = HostMessage(
        id = Id.HM_03,
        text = "Der Zeitnachweis dieses Tablets ist nicht lesbar. " +
            "Bitte starte die App neu; besteht das Problem weiter, " +
            "wende dich an den Support (info@acmesoft.example).",
        source = "windows-demo-vault.cjs:24",
    )

    /** The device fingerprint could not be determined. */
    val FINGERPRINT_UNAVAILABLE = HostMessage(
        id = Id.HM_04,
        text = "Die Gerätekennung dieses Tablets ist nicht verfügbar. " +
            "Aktivierung und Lizenzprüfung sind deshalb nicht möglich. " +
            "Starte das Tablet neu; besteht das Problem weiter, wende " +
            "dich an den Support (info@acmesoft.example).",
        source = "neu (Android)",
    )

    /** The Android keystore is not usable; the licence is never stored unencrypted. */
    val KEYSTORE_UNAVAILABLE = HostMessage(
        id = Id.HM_05,
        text = "Der sichere Schlüsselspeicher dieses Tablets (Android-Keystore) ist nicht " +
            "betriebsbereit. Deshalb kann die App die Lizenz nicht sicher speichern. Unverschlüsselt " +
            "speichert sie sie nicht. Starte das Tablet neu. Besteht das Problem weiter, wende dich " +
            "an den Support (info@acmesoft.example).",
        source = "neu (Android)",
    )

    /**
     * Asks the user to check the internet connection and retry when the pilot period cannot be
     * confirmed.
     */
    val PILOT_UNCONFIRMED = HostMessage(
        id = Id.HM_06,
        text = "Der Pilotzeitraum konnte nicht bestätigt werden. " +
            "Prüfe die Internetverbindung und versuche es erneut.",
        source = "neu (Android)",
    )

    /**
     * Unlike the other entries, this is a label describing the app's private storage location, not
     * an error or a warning.
     */
    val DATA_PATH = HostMessage(
        id = Id.HM_07,
        text = "Privater Speicher der App auf diesem Tablet " +
            "(andere Apps haben in der Regel keinen Zugriff)",
        source = "main.js:1340 (get-data-path)",
    )

    /**
     * Shown after an unreadable licence container was removed
     * (see [FileLicenseStorage]).
     */
    val LICENSE_DISCARDED = HostMessage(
        id = Id.HM_08,
        text = "Die gespeicherte Lizenz auf diesem Tablet war nicht mehr lesbar und wurde " +
            "entfernt. Deine Profile und Trainingsdaten bleiben unverändert; du kannst sie ansehen, " +
            "exportieren und löschen. Für Training aktiviere die Lizenz erneut mit Internetverbindung.",
        source = "neu (Android), F2",
    )

    /**
     * Any new message must also be added here, or byId cannot find it; if two entries share an id,
     * the earlier one in this list wins.
     */
    val all: List<HostMessage> = listOf(
        BINDING_MISMATCH, TIME_PROOF_UNAVAILABLE, TIME_PROOF_UNREADABLE,
        FINGERPRINT_UNAVAILABLE, KEYSTORE_UNAVAILABLE, PILOT_UNCONFIRMED, DATA_PATH,
        LICENSE_DISCARDED,
    )

    /**
     * Linear scan over all; for example byId("HM-09") returns null because no entry has that id.
     */
    fun byId(id: String): HostMessage? = all.firstOrNull { it.id == id }
}
