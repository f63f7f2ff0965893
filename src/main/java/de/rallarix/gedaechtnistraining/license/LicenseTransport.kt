/*
 * Sends one POST with headers, body and a millisecond timeout, and returns a TransportResponse;
 * network failures surface as IOException.
 */
package de.rallarix.gedaechtnistraining.license

import java.io.IOException

interface LicenseTransport {
    /** POST an [url]. Timeouts/Netzfehler: IOException. */
    @Throws(IOException::class)
    fun post(url: String, headers: Map<String, String>, body: String, timeoutMs: Long): TransportResponse
}
