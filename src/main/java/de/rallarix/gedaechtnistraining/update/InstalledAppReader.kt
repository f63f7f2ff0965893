/*
 * Reads this app's own package entry live from the package manager and reports a signer
 * fingerprint only when exactly one APK-contents signer exists.
 */
package de.rallarix.gedaechtnistraining.update

import android.content.Context
import android.content.pm.PackageManager
import java.security.NoSuchAlgorithmException

object InstalledAppReader {
    /** Live-Abfrage von Paketmanager+Signatur. */
    @Throws(PackageManager.NameNotFoundException::class, NoSuchAlgorithmException::class)
    fun read(context: Context): InstalledApp {
        val info = context.packageManager
            .getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        val signing = info.signingInfo
        val signers = signing?.apkContentsSigners
        // Zero signers, several signers or a missing signingInfo all end in a null fingerprint
        // rather than picking one.
        val cert = if (signers != null && signers.size == 1) {
            certSha256(signers[0])
        } else {
            null // mehrere oder keine Signer → kein Fingerabdruck
        }
        // A missing versionName is stored as an empty string.
        return InstalledApp(
            packageName = info.packageName,
            versionCode = info.longVersionCode,
            versionName = info.versionName ?: "",
            signerSha256 = cert,
        )
    }
}
