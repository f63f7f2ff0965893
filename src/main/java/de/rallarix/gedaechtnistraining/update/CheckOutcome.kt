/*
 * A when over these outcomes must cover every subclass: no update, a ready update, a major
 * version, a rejected manifest, a network error and a failed verification.
 */
package de.rallarix.gedaechtnistraining.update

/** Ergebnis einer Update-Prüfung. */
sealed class CheckOutcome {
    object NoUpdate : CheckOutcome()
    data class Ready(val update: ReadyUpdate) : CheckOutcome()
    data class MajorUpdate(val version: String) : CheckOutcome()
    /** Das Manifest wurde abgelehnt. */
    data class ManifestRejected(val reason: ManifestRejection, val detail: String?) : CheckOutcome()
    /** Eine Netzwerkstörung. */
    data class NetworkError(val detail: String) : CheckOutcome()
    data class VerificationFailed(val reason: String) : CheckOutcome()
}
