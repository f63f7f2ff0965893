package de.rallarix.gedaechtnistraining.license

/**
 * Misserfolg eines Sealers.
 *
 * - [unavailable]: das benötigte Geheimnis ist nicht verfügbar.
 * - [permanent]: der Fehler gilt als dauerhaft.
 */
class SealerException(
    val unavailable: Boolean,
    message: String,
    cause: Throwable? = null,
    val permanent: Boolean = false,
) : Exception(message, cause)
