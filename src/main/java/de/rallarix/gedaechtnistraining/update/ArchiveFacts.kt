package de.rallarix.gedaechtnistraining.update

/**
 * packageName stays nullable, as the PackageManager reports it.
 */
data class ArchiveFacts(
    /** Paket des Archivs. */
    val packageName: String?,
    /** Versionscode des Archivs. */
    val versionCode: Long,
    /**
     * SHA-256-Fingerabdrücke (hex) der Archiv-Signer. Leere Liste = keine SigningInfo
     * oder mehrere Signer.
     */
    val signerSha256: List<String>,
)
