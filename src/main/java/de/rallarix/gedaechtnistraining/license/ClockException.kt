/*
 * Exception carrying only a message; AnchorVault raises it with HostMessages texts.
 */
package de.rallarix.gedaechtnistraining.license

class ClockException(message: String) : Exception(message)
