package de.rallarix.gedaechtnistraining.update

/** Was ein Abgleich dem Aufrufer für die Anzeige mitreicht. */
class UpdateEvents(
    /** Die Rückfrage, die gezeigt werden soll, oder `null`. */
    val dialog: ReadyUpdate?,
    /** Ob die Prüfung fehlgeschlagen ist. */
    val verificationFailed: Boolean,
    /** Der Tag einer neuen Hauptversion oder `null`. */
    val majorVersion: String?,
    /** Für diesen Abgleich erfasste Ausgänge. */
    val outcomes: List<InstallOutcome>,
)
