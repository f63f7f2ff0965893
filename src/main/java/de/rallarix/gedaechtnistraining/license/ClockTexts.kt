/*
 * Holds the German status texts for the demo time anchor as compile-time constants, one per
 * failure or renewal case; most of them ask the user to check again, usually online.
 */
package de.rallarix.gedaechtnistraining.license

/**
 * Status texts of the demo time anchor.
 */
object ClockTexts {
    const val DAMAGED = "Demo-Zeitanker fehlt oder ist beschädigt. Bitte einmal online erneut prüfen."
    const val INVALID_SERVER_TIME = "Ungültige Serverzeit."
    const val ROLLBACK = "Systemzeit wurde zurückgestellt. Bitte Uhr korrigieren und erneut prüfen."
    const val ONLINE_CHECK_REQUIRED = "Demo benötigt einmalig eine Online-Prüfung des Zeitankers."
    const val OFFLINE_EXPIRED = "Offline-Freigabe der Demo abgelaufen. Bitte online erneut prüfen."
    const val MISSING = "Demo-Zeitanker fehlt. Bitte einmal online erneut prüfen."
    const val OTHER_LICENSE = "Demo-Zeitanker gehört zu einer anderen Lizenz."
    /**
     * Reports a due renewal rather than a fault, and gives no instruction to the user.
     */
    const val RESERVATION_DUE = "Demo-Zeitreservierung muss erneuert werden."
}
