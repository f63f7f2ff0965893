package de.rallarix.gedaechtnistraining.update

/**
 * Das Update-Manifest.
 */
data class UpdateManifest(
    val packageName: String,
    val version: String,
    val versionCode: Long,
    val sha256: String,
    /** SHA-256 des Sollzertifikats. */
    val certSha256: String,
    val size: Long,
    /** Änderungshinweise. */
    val releaseNotes: String,
    val securityFix: Boolean,
) {
    /** Der versionierte APK-Name. */
    val apkName: String get() = UpdateManifestVerifier.apkNameFor(version, versionCode)
}
