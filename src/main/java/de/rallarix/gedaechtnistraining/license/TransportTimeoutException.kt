/*
 * Transport failure raised on a timeout, with a fixed German message.
 */
package de.rallarix.gedaechtnistraining.license

class TransportTimeoutException(responseReceived: Boolean = false) : TransportException("Verbindungstimeout", responseReceived)
