package de.rallarix.gedaechtnistraining.update

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import java.io.File
import java.security.MessageDigest

/**
 * Liest Paketname, Versionscode und die Signer-Zertifikate einer APK über den
 * PackageManager, ohne sie zu installieren. Bei mehreren Signern bleibt die
 * Signer-Liste leer.
 */
class AndroidApkInspector(context: Context) : ApkInspector {
    private val pm: PackageManager = context.applicationContext.packageManager

    /**
     * Both signature flags are requested, and GET_SIGNATURES is deprecated, hence the suppression.
     */
    @Suppress("DEPRECATION")
    private val flags: Int = PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES

    override fun inspect(file: File): ArchiveFacts? {
        // Null when the PackageManager cannot parse the archive.
        val info = pm.getPackageArchiveInfo(file.absolutePath, flags) ?: return null
        val signingInfo = info.signingInfo ?: run {
            // Ohne SigningInfo: Signer leer.
            return ArchiveFacts(info.packageName, versionCodeOf(info), emptyList())
        }
        // Multiple signers give the same empty signer list as missing SigningInfo.
        if (signingInfo.hasMultipleSigners()) {
            return ArchiveFacts(info.packageName, versionCodeOf(info), emptyList())
        }
        // A null signer array becomes an empty list.
        val activeLineageSigners = signingInfo.apkContentsSigners ?: emptyArray()
        return ArchiveFacts(
            packageName = info.packageName,
            versionCode = versionCodeOf(info),
            signerSha256 = activeLineageSigners.map { certSha256(it) },
        )
    }

    /**
     * longVersionCode includes versionCodeMajor in its upper 32 bits.
     */
    private fun versionCodeOf(info: PackageInfo): Long = info.longVersionCode
}

/** SHA-256 über das Signer-Zertifikat, als Hex-Text. */
fun certSha256(signature: Signature): String =
    UpdateService.hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()))
