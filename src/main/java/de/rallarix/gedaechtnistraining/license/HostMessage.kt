package de.rallarix.gedaechtnistraining.license

/**
 * A message the host shows; [source] names where the text comes from.
 */
data class HostMessage(
    val id: String,
    val text: String,
    val source: String,
)
