/*
 * Holds the RL1 version, tier code, key id and issue date as strings.
 */
package de.rallarix.gedaechtnistraining.license

data class Rl1Payload(
    val version: String,
    val tierCode: String,
    val keyId: String,
    val issuedAt: String,
)
