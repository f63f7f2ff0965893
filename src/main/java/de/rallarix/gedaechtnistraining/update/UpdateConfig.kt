package de.rallarix.gedaechtnistraining.update

/**
 * Die Konfiguration des Update-Dienstes.
 */
class UpdateConfig(
    /** Die Basis-URL mit `/`, z. B. „https://updates.example/apps/<slug>/“. */
    val baseUrl: String,
    /** Der base64-codierte öffentliche Schlüssel. */
    val publicKeyB64: String,
    val installed: InstalledApp,
    /** Der SHA-256 des Sollzertifikats, 64 Hex-Zeichen in Kleinbuchstaben. */
    val expectedCertSha256: String,
) {
    init {
        // Only https bases ending in a slash pass. Uppercase hex fails the certificate check
        // below, and both failures throw at construction.
        require(baseUrl.startsWith("https://") && baseUrl.endsWith("/")) {
            "Update-Basis-URL"
        }
        require(expectedCertSha256.matches(Regex("^[0-9a-f]{64}$"))) {
            "Sollzertifikat"
        }
    }
}
