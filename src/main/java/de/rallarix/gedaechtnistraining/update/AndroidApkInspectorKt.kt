@file:JvmName("AndroidApkInspectorKt")

package de.rallarix.gedaechtnistraining.update

import android.content.pm.Signature
import java.security.MessageDigest

/** SHA-256 über das Signer-Zertifikat, als Hex-Text. */
fun certSha256(signature: Signature): String =
    UpdateService.hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()))
