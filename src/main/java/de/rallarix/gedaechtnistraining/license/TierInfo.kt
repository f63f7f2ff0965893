package de.rallarix.gedaechtnistraining.license

/** Ergebnis der Tier→Feature-Auflösung. */
data class TierInfo(
    val tier: String,
    val features: List<String>,
)
