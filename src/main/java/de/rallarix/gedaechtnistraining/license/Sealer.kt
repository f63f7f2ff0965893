package de.rallarix.gedaechtnistraining.license

/**
 * Versiegelt und öffnet Daten, gebunden an zusätzliche authentifizierte Daten.
 */
interface Sealer {
    /**
     * Verschlüsselt [plain], gebunden an [aad].
     */
    @Throws(SealerException::class)
    fun seal(plain: ByteArray, aad: ByteArray): ByteArray

    /**
     * Entschlüsselt [sealed] und prüft dabei [aad].
     */
    @Throws(SealerException::class)
    fun open(sealed: ByteArray, aad: ByteArray): ByteArray
}
