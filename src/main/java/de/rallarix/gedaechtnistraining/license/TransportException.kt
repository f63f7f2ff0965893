/*
 * IO failure that records whether any response arrived before it failed.
 */
package de.rallarix.gedaechtnistraining.license

import java.io.IOException

open class TransportException(
    message: String,
    val responseReceived: Boolean = false,
    cause: Throwable? = null,
) : IOException(message, cause)
