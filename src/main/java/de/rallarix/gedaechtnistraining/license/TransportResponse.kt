/*
 * Response with status, headers and body; header lowercases the requested name, so stored keys
 * must be lowercase to match.
 */
package de.rallarix.gedaechtnistraining.license

class TransportResponse(
    val status: Int,
    val headers: Map<String, String>,
    val bodyText: String?,
) {
    fun header(name: String): String? = headers[name.lowercase()]
}
