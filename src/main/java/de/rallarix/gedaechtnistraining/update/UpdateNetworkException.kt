package de.rallarix.gedaechtnistraining.update

import java.io.IOException

/**
 * Netzwerk-/Transportfehler der Update-Abfrage.
 */
class UpdateNetworkException(message: String, cause: Throwable? = null) : IOException(message, cause)
