/*
 * Fetches the update manifest and its signature, lets UpdateManifestVerifier judge them against
 * the installed package, version and certificate, then downloads, hashes and inspects the APK into
 * the cache subdirectory "updates". check() drives the flow: a rejected manifest maps straight to
 * a CheckOutcome, while an accepted one passes through handleAccepted to obtainApk and ends in
 * verifyArchive. Downloads land in a ".part" file and are renamed only after size and SHA-256
 * match, so the final name holds bytes that passed both checks before the archive is inspected.
 * reverify, retainOnly and clear act later on the same directory, and most failed checks delete
 * the file they concern.
 */
package de.rallarix.gedaechtnistraining.update

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.security.MessageDigest

/**
 * Das Aktualisierungs-Orchester. Reine JVM-Logik gegen [UpdateTransport] und [ApkInspector]:
 * Abrufen, Verifizieren und Bereitstellen geschehen hier vollstaendig ohne Android-APIs.
 */
class UpdateService(
    private val config: UpdateConfig,
    private val transport: UpdateTransport,
    private val inspector: ApkInspector,
    cacheDir: File,
) {
    /**
     * All cached files live here, and obtainApk and reverify accept a file only if its canonical
     * parent equals this directory's canonical form.
     */
    private val dir = File(cacheDir, "updates")
    /**
     * Built once from config and handed to every evaluate call, so each pass compares the offer
     * against the same installed package, version code and certificate.
     */
    private val installedState = InstalledState(
        packageName = config.installed.packageName,
        versionCode = config.installed.versionCode,
        expectedCertSha256 = config.expectedCertSha256,
    )

    /**
     * Laesst Manifest und Signatur von genau derselben gelesenen Kopie abgleichen. Ein Paar mit
     * ungueltiger Signatur wird genau einmal neu geholt.
     */
    fun check(): CheckOutcome {
        // Allows exactly one extra pass, and only for SIGNATURE_INVALID; a second invalid
        // signature falls through to the else branch and becomes ManifestRejected.
        var retried = false
        while (true) {
            val manifestBytes: ByteArray
            val sigBytes: ByteArray
            try {
                // Both files are fetched again on each pass, so the signature is always checked
                // against manifest bytes from the same pass. The manifest is capped at
                // MAX_MANIFEST_BYTES and the signature at SIGNATURE_FETCH_LIMIT.
                manifestBytes = transport.fetch(
                    config.baseUrl + UpdateManifestVerifier.MANIFEST_NAME,
                    UpdateManifestVerifier.MAX_MANIFEST_BYTES,
                )
                sigBytes = transport.fetch(
                    config.baseUrl + UpdateManifestVerifier.SIGNATURE_NAME, SIGNATURE_FETCH_LIMIT,
                )
            } catch (e: UpdateNetworkException) {
                // A network failure in either fetch ends the check at once; the single retry below
                // applies only to verdicts, never to transport errors.
                return CheckOutcome.NetworkError(e.message ?: "Netzwerkfehler")
            }
            when (
                val verdict = UpdateManifestVerifier.evaluate(
                    manifestBytes = manifestBytes,
                    signatureBytes = sigBytes,
                    publicKeyB64 = config.publicKeyB64,
                    installed = installedState,
                )
            ) {
                is ManifestVerdict.Accepted -> return handleAccepted(verdict.manifest)
                is ManifestVerdict.Rejected -> {
                    if (verdict.reason == ManifestRejection.SIGNATURE_INVALID && !retried) {
                        retried = true
                        continue // einmal frisch lesen
                    }
                    // NOT_NEWER means there is nothing to install; package, certificate and size
                    // mismatches become VerificationFailed with the reason code prefixed by
                    // "manifest-"; every other reason keeps its detail as ManifestRejected.
                    return when (verdict.reason) {
                        ManifestRejection.NOT_NEWER -> CheckOutcome.NoUpdate
                        ManifestRejection.PACKAGE_MISMATCH,
                        ManifestRejection.CERT_MISMATCH,
                        ManifestRejection.APK_TOO_LARGE ->
                            CheckOutcome.VerificationFailed("manifest-${verdict.reason.code}")
                        else -> CheckOutcome.ManifestRejected(verdict.reason, verdict.detail)
                    }
                }
            }
        }
    }

    private fun handleAccepted(manifest: UpdateManifest): CheckOutcome {
        val installedMajor = majorOf(config.installed.versionName)
        val offeredMajor = majorOf(manifest.version)
        // A jump in the major part is reported instead of downloading. If either name has no
        // recognizable major part, the comparison is skipped and the download proceeds. Example:
        // installed "2.6.0" and offered "3.0.0" give 2 < 3, so MajorUpdate; "2.9.1" against
        // "2.10.0" share major 2 and go on to obtainApk.
        if (installedMajor != null && offeredMajor != null && offeredMajor > installedMajor) {
            return CheckOutcome.MajorUpdate(manifest.version)
        }
        return obtainApk(manifest)
    }

    private fun obtainApk(manifest: UpdateManifest): CheckOutcome {
        val finalFile = File(dir, manifest.apkName)
        val partFile = File(dir, manifest.apkName + ".part")
        return try {
            // A directory that cannot be created is reported as a NetworkError with the cache
            // message, the same outcome as an IOException below.
            if (!dir.isDirectory && !dir.mkdirs()) {
                return CheckOutcome.NetworkError("Cache nicht beschreibbar")
            }
            // Ein apk_name mit Pfadanteilen koennte aus dem Cache herausfuehren.
            if (finalFile.canonicalFile.parentFile != dir.canonicalFile) {
                return CheckOutcome.VerificationFailed("path")
            }
            // Reste eines abgebrochenen Versuchs entfernen.
            partFile.delete()
            // A cached file whose size and hash already match is reused, and only the archive
            // inspection runs again; anything else under that name is deleted before a fresh
            // download.
            if (finalFile.exists()) {
                if (finalFile.isFile &&
                    finalFile.length() == manifest.size &&
                    sha256Hex(finalFile) == manifest.sha256
                ) {
                    return verifyArchive(manifest, finalFile)
                }
                finalFile.delete()
            }
            val digest = MessageDigest.getInstance("SHA-256")
            // The hash is computed while writing, so the file is never read back. use closes the
            // part file before its length is checked, and manifest.size serves as both the byte
            // cap and the expected length.
            val written = FileOutputStream(partFile).use { out ->
                transport.download(
                    url = config.baseUrl + manifest.apkName,
                    maxBytes = manifest.size,
                    expectedLength = manifest.size,
                    sink = DigestingOutputStream(out, digest),
                )
            }
            // The transport's byte count and the length on disk must both equal manifest.size.
            if (written != manifest.size || partFile.length() != manifest.size) {
                partFile.delete()
                return CheckOutcome.VerificationFailed("size")
            }
            // This is exact string equality against hex(), which emits lowercase digits, so the
            // manifest hash has to be lowercase to match.
            if (hex(digest.digest()) != manifest.sha256) {
                partFile.delete()
                return CheckOutcome.VerificationFailed("sha256")
            }
            // The rename happens only after both checks pass, so a file under the final name
            // always passed the size and hash checks.
            if (!partFile.renameTo(finalFile)) {
                partFile.delete()
                return CheckOutcome.NetworkError("Cache nicht beschreibbar")
            }
            verifyArchive(manifest, finalFile)
        } catch (e: UpdateNetworkException) {
            // Every exception path removes the partial file, so the next attempt starts with an
            // empty ".part".
            partFile.delete()
            CheckOutcome.NetworkError(e.message ?: "Netzwerkfehler")
        } catch (e: IOException) {
            partFile.delete()
            CheckOutcome.NetworkError("Cache nicht beschreibbar")
        }
    }

    // Paket, Version und complete Zertifikatsmenge des Archivs gegen das ebenfalls
    // signaturgeprüfte Manifest; der Fingerabdruck gegen das Release-Signing der App. Schlägt
    // irgendetwas fehl, fliegt die Datei aus dem Cache.
    private fun verifyArchive(manifest: UpdateManifest, file: File): CheckOutcome {
        val problem = archiveProblem(manifest, file)
        if (problem != null) {
            file.delete()
            return CheckOutcome.VerificationFailed(problem)
        }
        return CheckOutcome.Ready(ReadyUpdate(manifest, file))
    }

    /**
     * Null, wenn das gecachte Archiv dem signaturgeprüften Manifest entspricht (genau ein
     * Signer mit dem Release-Fingerabdruck), sonst der Ausschlussgrund. Wiederverwendet von
     * [reverify].
     */
    private fun archiveProblem(manifest: UpdateManifest, file: File): String? {
        // Any exception from the inspector, not only IO errors, becomes "archive-unreadable".
        val facts = try {
            inspector.inspect(file)
        } catch (e: Exception) {
            null
        }
        // The checks run in order and the first failure wins. Example: two signer fingerprints
        // yield "archive-signers" even if the first matches. The single fingerprint must equal
        // both the configured release certificate and the manifest's certSha256.
        return when {
            facts == null -> "archive-unreadable"
            facts.packageName != config.installed.packageName -> "archive-package"
            facts.versionCode != manifest.versionCode -> "archive-versioncode"
            facts.signerSha256.size != 1 -> "archive-signers"
            facts.signerSha256[0] != config.expectedCertSha256 ||
                facts.signerSha256[0] != manifest.certSha256 -> "archive-cert"
            else -> null
        }
    }

    /**
     * Prueft ein bereitliegendes Update erneut: Pfad, Groesse, SHA-256 und Archiv.
     * Liefert null bei bestandener Probe, sonst den Ausschlussgrund (dann ist die Datei weg).
     */
    fun reverify(update: ReadyUpdate): String? {
        val file = update.apk
        val problem = try {
            // The name must also equal manifest.apkName, so a ReadyUpdate pointing at another file
            // in the cache fails. The checks run cheapest first, and the file is hashed only once
            // its size matches.
            if (!file.isFile ||
                file.canonicalFile.parentFile != dir.canonicalFile ||
                file.name != update.manifest.apkName
            ) {
                "path"
            } else if (file.length() != update.manifest.size) {
                "size"
            } else if (sha256Hex(file) != update.manifest.sha256) {
                "sha256"
            } else {
                archiveProblem(update.manifest, file)
            }
        } catch (_: IOException) {
            "unreadable"
        }
        // Any reason, including "unreadable", removes the file, so the caller has nothing stale to
        // install.
        if (problem != null) file.delete()
        return problem
    }

    /** Entsorgt alle Cache-Dateien ausser der genannten. */
    fun retainOnly(name: String) {
        // listFiles returns null when the directory is missing, so nothing happens; subdirectories
        // are not descended into.
        dir.listFiles()?.forEach { if (it.name != name) it.delete() }
    }

    /** Entfernt alle Cache-Dateien. */
    fun clear() {
        dir.listFiles()?.forEach { it.delete() }
    }

    /**
     * Passes each write to out first and then feeds the same bytes to the digest. close is not
     * overridden and does nothing here; obtainApk closes the FileOutputStream itself through use.
     */
    private class DigestingOutputStream(
        private val out: OutputStream,
        private val digest: MessageDigest,
    ) : OutputStream() {
        override fun write(b: Int) {
            out.write(b)
            digest.update(b.toByte())
        }

        override fun write(b: ByteArray, off: Int, len: Int) {
            out.write(b, off, len)
            digest.update(b, off, len)
        }

        override fun flush() {
            out.flush()
        }
    }

    companion object {
        /**
         * Caps the signature fetch at 1024 bytes, separate from the manifest limit.
         */
        private const val SIGNATURE_FETCH_LIMIT = 1024

        /** Hauptteil des Versionsnamens ("2.6.0" -> 2); null ohne erkennbaren Hauptteil. */
        fun majorOf(versionName: String): Int? =
            Regex("""^(\d{1,6})\.""").find(versionName)?.groupValues?.get(1)?.toIntOrNull()

        /**
         * Each byte becomes two lowercase hex digits, with negative bytes taken as unsigned, e.g.
         * -1 becomes "ff", so a SHA-256 digest gives 64 characters.
         */
        fun hex(bytes: ByteArray): String =
            bytes.joinToString("") { "%02x".format(it) }

        /**
         * Reads in 64 KiB chunks, so memory use does not grow with the size of the APK.
         */
        fun sha256Hex(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            FileInputStream(file).use { input ->
                val buffer = ByteArray(65536)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    digest.update(buffer, 0, n)
                }
            }
            return hex(digest.digest())
        }
    }
}
