/*
 * Holds the German user-facing strings of the update flow. dialogBody builds the update dialog
 * text from both versions, the release notes and a security flag, and dialogMessage appends the
 * two permission paragraphs when the install permission is missing. The remaining constants are
 * button labels and messages for preparing, running, hanging, failed or blocked installations.
 */
package de.rallarix.gedaechtnistraining.update

/**
 * Alle Nutzertexte des Update-Pfads.
 */
object UpdateTexts {
    const val TITLE = "Neue Version verfügbar"

    fun dialogBody(
        newVersion: String,
        installedVersion: String,
        releaseNotes: String,
        securityFix: Boolean,
    ): String {
        // securityFix changes both the fallback notes and the closing sentence. Example: blank
        // notes with securityFix true yield "Sie behebt Fehler und schließt Sicherheitslücken."
        // and later "bleiben diese Fehler und Sicherheitslücken". Notes that are only whitespace
        // count as empty after trim.
        val securityClause = if (securityFix) " und Sicherheitslücken" else ""
        val notes = releaseNotes.trim()
            .ifEmpty { "Sie behebt Fehler${if (securityFix) " und schließt Sicherheitslücken" else ""}." }
        // Notes given by the caller are inserted as they are after trimming, so they should end
        // with punctuation to read well before the next sentence.
        return "Version $newVersion ist bereit; du nutzt Version $installedVersion. $notes " +
            "Wenn du sie nicht installierst, bleiben diese Fehler$securityClause in deiner " +
            "Version bestehen. Deine Profile, Ergebnisse und deine Lizenz bleiben bei der " +
            "Installation erhalten."
    }

    /**
     * Dialogtext; fehlt die Installationserlaubnis, folgt ein Hinweisabsatz dazu.
     */
    fun dialogMessage(
        newVersion: String,
        installedVersion: String,
        releaseNotes: String,
        securityFix: Boolean,
        permissionMissing: Boolean,
    ): String {
        val base = dialogBody(newVersion, installedVersion, releaseNotes, securityFix)
        if (!permissionMissing) return base
        // The permission paragraph follows a blank line, and its two sentences are joined by a
        // single space.
        return "$base\n\n$PERMISSION_LINE $PERMISSION_RESTART_LINE"
    }

    /**
     * Versionsname fuer die Oberflaeche: ein angehaengtes "-dev" faellt weg.
     */
    fun displayVersion(versionName: String): String = versionName.removeSuffix("-dev")

    const val BUTTON_RESTART_APP = "App neu starten"

    const val BUTTON_CONTINUE_ANYWAY = "Trotzdem weiter"

    /**
     * Joined with PERMISSION_RESTART_LINE in dialogMessage, these two strings make up the
     * permission paragraph.
     */
    const val PERMISSION_LINE = "Android fragt gleich, ob diese App Apps installieren darf. " +
        "Erlaube das einmal und kehre dann zur App zurück."

    const val PERMISSION_RESTART_LINE = "Auf manchen Geräten schließt Android die App nach dem " +
        "Erlauben. Öffne sie dann einfach wieder, das Update wird dir erneut angeboten."

    const val LATER_NOTICE = "In Ordnung. Wir erinnern dich beim nächsten Start wieder. Du " +
        "kannst die neue Version auch über downloads.example/android laden."

    const val PERMISSION_DECLINED = "Ohne diese Erlaubnis kann das Update nicht installiert " +
        "werden. Beim nächsten Start fragen wir erneut."

    const val VERIFICATION_FAILED = "Die neue Version konnte nicht geprüft werden und wird " +
        "deshalb nicht installiert. Deine bisherige Version bleibt nutzbar. Versuche es später " +
        "erneut oder lade die Datei über downloads.example/android."

    const val INSTALL_FAILED = "Die Installation hat nicht geklappt. Deine bisherige Version " +
        "bleibt unverändert nutzbar. Versuche es später erneut oder lade die Datei über " +
        "downloads.example/android."

    const val PINNED = "Die App ist angeheftet. Löse die Fixierung (Zurück und Übersicht " +
        "gleichzeitig lange drücken) und versuche die Installation dann erneut."

    const val ROUND_ACTIVE = "Beende zuerst die laufende Runde. Danach kannst du das Update " +
        "installieren."

    const val PREPARING = "Update wird vorbereitet \u2026"

    const val BUTTON_INSTALL = "Jetzt installieren"
    const val BUTTON_LATER = "Später"
    const val BUTTON_CANCEL_INSTALL = "Installation abbrechen"

    const val NO_UPDATE_READY = "Es ist kein geprüftes Update bereit."

    const val INSTALL_RUNNING = "Die Installation läuft oder wartet auf deine Bestätigung im " +
        "Systemdialog. Du kannst sie abbrechen."

    /**
     * Tells the user to restart the app, next to the BUTTON_RESTART_APP label.
     */
    const val INSTALL_HUNG = "Das Update reagiert nicht mehr. Starte die App neu, um " +
        "weiterzumachen. Schließt sie sich nur, öffne sie einfach selbst wieder. Das Update wird " +
        "dir später erneut angeboten. Deine Profile, Ergebnisse und deine Lizenz bleiben erhalten."

    const val INSTALL_UNKNOWN = "Der Stand einer möglichen Installation lässt sich nicht " +
        "abfragen. Wenn du sicher bist, dass keine läuft, kannst du trotzdem weitermachen."
}
