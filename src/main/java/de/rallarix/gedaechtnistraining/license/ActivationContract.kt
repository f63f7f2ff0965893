/*
 * Reads activation service replies from the HTTP status plus the parsed body, and builds error and
 * retry texts.
 */
package de.rallarix.gedaechtnistraining.license

import org.json.JSONObject

object ActivationContract {
    fun istAktiviert(status: Int, body: Any?): Boolean = status == 200 &&
        body is JSONObject &&
        body.opt("activated") == true &&
        (body.opt("code") == "aktiviert" || body.opt("code") == "bereits_aktiv")

    /**
     * Deregistered means abgemeldet is true plus either 200, freigegeben and deactivated true, or
     * 404, kein_platz and deactivated false.
     */
    fun istAbgemeldet(status: Int, body: Any?): Boolean = body is JSONObject &&
        body.opt("abgemeldet") == true && (
        status == 200 && body.opt("code") == "freigegeben" && body.opt("deactivated") == true ||
        status == 404 && body.opt("code") == "kein_platz" && body.opt("deactivated") == false
        )

    fun serviceError(body: Any?, fallback: String): String =
        ((body as? JSONObject)?.opt("error") as? String)?.takeIf { it.isNotBlank() } ?: fallback

    private val DIGITS = Regex("\\d+")

    /**
     * Only all-digit values are quoted: "30" names the seconds, while "1.5" or null get the
     * fallback; both texts begin with a space so they can be appended.
     */
    fun retryAfterMessage(retryAfter: String?): String =
        if (retryAfter != null && DIGITS.matches(retryAfter)) {
            " Erneut in $retryAfter Sekunden."
        } else {
            " Bitte später erneut versuchen; der Dienst hat keine Wartezeit angegeben."
        }
}
