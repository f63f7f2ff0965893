package de.rallarix.gedaechtnistraining.license

/** Ergebnis der RL1-Lizenzverifikation. */
data class Rl1Result(
    val valid: Boolean,
    val error: String? = null,
    val payload: Rl1Payload? = null,
)
