package de.rallarix.gedaechtnistraining.update

/** Installierter Zustand der App. */
data class InstalledState(
    val packageName: String,
    val versionCode: Long,
    /** SHA-256 des erwarteten Signatur-Zertifikats. */
    val expectedCertSha256: String,
)
