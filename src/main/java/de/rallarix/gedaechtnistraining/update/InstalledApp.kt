package de.rallarix.gedaechtnistraining.update

/** Installierte App samt Signatur-Fingerabdruck einer Live-Abfrage. */
data class InstalledApp(
    val packageName: String,
    val versionCode: Long,
    val versionName: String,
    val signerSha256: String?,
)
