/*
 * Checks the app update path from manifest to installed outcome. UpdateManifestVerifier judges
 * signed manifest bytes against the installed state. UpdateService fetches manifest and signature
 * through an UpdateTransport, downloads the APK, and checks its digest and archive facts.
 * UpdateController drives checks, offers, installs and outcomes through an UpdateInstaller, and an
 * executor that runs tasks at once keeps it synchronous here. Smaller helpers are checked on their
 * own: status mapping, the phase watchdog, the permission wait, main-thread requests, the commit
 * wait, verified copying and the transport's URL rule.
 */
package de.rallarix.gedaechtnistraining.update

import org.bouncycastle.crypto.generators.Ed25519KeyPairGenerator
import org.bouncycastle.crypto.params.Ed25519KeyGenerationParameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.Executor

class UpdateRulesTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * A certificate digest of 64 hex characters, used both as the installed signer and as the one
     * the manifest expects.
     */
    private val cert = "c".repeat(64)
    private val apk = "neue Version".toByteArray()
    /**
     * Installed version 1.4.0 with versionCode 10; the manifests below offer 11 unless told
     * otherwise.
     */
    private val installed = InstalledApp("de.rallarix.gedaechtnistraining", 10, "1.4.0", cert)
    /**
     * A fresh Ed25519 key pair; its raw public key is Base64-encoded, the form UpdateConfig takes.
     */
    private val keys = Ed25519KeyPairGenerator().apply { init(Ed25519KeyGenerationParameters(SecureRandom())) }.generateKeyPair()
    private val publicKey = Base64.getEncoder().encodeToString((keys.public as Ed25519PublicKeyParameters).encoded)

    /**
     * Lowercase hex SHA-256, the form the manifest carries for the APK.
     */
    private fun hex(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Canonical manifest bytes for the test APK, carrying its digest and size.
     */
    private fun manifest(version: String = "1.5.0", versionCode: Long = 11) = UpdateManifestVerifier.canonicalJson(
        UpdateManifest(installed.packageName, version, versionCode, hex(apk), cert, apk.size.toLong(), "Neu", false),
    ).toByteArray()

    /**
     * Signs the exact bytes and returns Base64 text with one trailing newline.
     */
    private fun sign(bytes: ByteArray, key: Ed25519PrivateKeyParameters = keys.private as Ed25519PrivateKeyParameters): ByteArray {
        val signer = Ed25519Signer().apply { init(true, key); update(bytes, 0, bytes.size) }
        return (Base64.getEncoder().encodeToString(signer.generateSignature()) + "\n").toByteArray()
    }

    private val state = InstalledState(installed.packageName, installed.versionCode, cert)

    @Test
    fun theManifestIsCheckedSignatureFirstThenSchemaThenVersion() {
        val bytes = manifest()
        assertTrue(UpdateManifestVerifier.evaluate(bytes, sign(bytes), publicKey, state) is ManifestVerdict.Accepted)
        val otherKey = Ed25519PrivateKeyParameters(SecureRandom())
        fun reason(m: ByteArray, s: ByteArray) = (UpdateManifestVerifier.evaluate(m, s, publicKey, state) as ManifestVerdict.Rejected).reason
        assertEquals(ManifestRejection.SIGNATURE_INVALID, reason(bytes, sign(bytes, otherKey)))
        // Replacing the final newline with CRLF must be refused as a signature fault.
        assertEquals(ManifestRejection.SIGNATURE_INVALID, reason(bytes, sign(bytes).dropLast(1).toByteArray() + "\r\n".toByteArray()))
        val spaced = String(bytes).replace(",", ", ").toByteArray()
        // Spaces after commas are signed correctly but break the canonical form, so the schema
        // check fails.
        assertEquals(ManifestRejection.SCHEMA_INVALID, reason(spaced, sign(spaced)))
        // versionCode 10 equals the installed one and is refused as not newer.
        val same = manifest(versionCode = 10)
        assertEquals(ManifestRejection.NOT_NEWER, reason(same, sign(same)))
    }

    /**
     * Answers fetches ending in .sig with the signature and all others with the manifest; download
     * writes body and counts its calls.
     */
    private inner class Server(var manifest: ByteArray, var signature: ByteArray, var body: ByteArray = apk) : UpdateTransport {
        var downloads = 0
        override fun fetch(url: String, maxBytes: Int) = if (url.endsWith(".sig")) signature else manifest
        override fun download(url: String, maxBytes: Long, expectedLength: Long, sink: OutputStream): Long {
            downloads++
            sink.write(body)
            return body.size.toLong()
        }
    }

    /**
     * facts is what the inspector reports for any downloaded file. The default matches the
     * package, versionCode 11 and the certificate, and each call gets a new folder.
     */
    private fun service(server: Server, facts: ArchiveFacts? = ArchiveFacts(installed.packageName, 11, listOf(cert))) =
        UpdateService(UpdateConfig("https://updates.example/app/", publicKey, installed, cert), server, object : ApkInspector {
            override fun inspect(file: java.io.File) = facts
        }, folder.newFolder())

    @Test
    fun aCheckDownloadsAndVerifiesTheApk() {
        val bytes = manifest()
        // A good download is ready with the APK's bytes. A changed body fails on sha256, and a
        // foreign certificate in the archive fails on archive-cert.
        val ready = service(Server(bytes, sign(bytes))).check() as CheckOutcome.Ready
        assertEquals(apk.toList(), ready.update.apk.readBytes().toList())
        assertEquals(CheckOutcome.VerificationFailed("sha256"), service(Server(bytes, sign(bytes), "manipuliert!".toByteArray())).check())
        assertEquals(CheckOutcome.VerificationFailed("archive-cert"), service(Server(bytes, sign(bytes)), ArchiveFacts(installed.packageName, 11, listOf("d".repeat(64)))).check())
        // A major version (2.0.0 over 1.4.0) is reported without any download.
        val major = manifest(version = "2.0.0")
        val server = Server(major, sign(major))
        assertEquals(CheckOutcome.MajorUpdate("2.0.0"), service(server).check())
        assertEquals(0, server.downloads)
    }

    /**
     * Records each install as live session 7 and keeps the listener, so the test decides when the
     * outcome arrives.
     */
    private class Installer : UpdateInstaller {
        var installs = 0
        var listener: ((InstallOutcome) -> Unit)? = null
        var live = mutableListOf<InstallSession>()
        override fun install(apk: java.io.File, size: Long, sha256: String, isCancelled: () -> Boolean, onSession: (Int) -> Unit, listener: (InstallOutcome) -> Unit) {
            installs++
            live += InstallSession(7, true)
            onSession(7)
            this.listener = listener
        }
        override fun sessions() = live.toList()
        override fun abandon(id: Int) { live.removeAll { it.id == id } }
    }

    @Test
    fun theControllerOffersOnceInstallsAndReportsTheOutcome() {
        val bytes = manifest()
        val installer = Installer()
        val direct = Executor { it.run() }
        // Tasks run inline and the clock stays at 0; the -dev suffix is expected to be dropped
        // from the shown version.
        val controller = UpdateController(service(Server(bytes, sign(bytes))), installer, true, "1.4.0-dev", { 0L }, direct)
        assertEquals("1.4.0", controller.installedDisplayVersion)
        controller.tick()
        // The offer comes once; a second poll has no dialog.
        val offer = controller.poll(canShowDialog = true, canSendEvents = true).dialog!!
        assertNull(controller.poll(canShowDialog = true, canSendEvents = true).dialog)
        // An active round blocks the install; without one the install starts and the phase becomes
        // SESSION.
        assertEquals(InstallStart.ROUND_ACTIVE, controller.install(offer, roundActive = true))
        assertEquals(InstallStart.STARTED, controller.install(offer, roundActive = false))
        assertEquals(InstallPhase.SESSION, controller.phase())
        // After success arrives and the session is gone, the next tick reports the outcome once
        // and clears the phase and the pending update.
        installer.listener!!(InstallOutcome.Success)
        installer.live.clear()
        controller.tick()
        assertEquals(listOf(InstallOutcome.Success), controller.poll(canShowDialog = true, canSendEvents = true).outcomes)
        assertEquals(InstallPhase.NONE, controller.phase())
        assertNull(controller.pendingUpdate())
    }

    @Test
    fun aFailedVerificationIsAnnouncedOnceEventsMayFlow() {
        val bytes = manifest()
        // The manifest is signed with an unknown key, so the check fails verification.
        val controller = UpdateController(service(Server(bytes, sign(bytes, Ed25519PrivateKeyParameters(SecureRandom())))), Installer(), true, "1.4.0", { 0L }, Executor { it.run() })
        controller.tick()
        // The failure is held back while events may not be sent, then reported exactly once.
        assertFalse(controller.poll(canShowDialog = true, canSendEvents = false).verificationFailed)
        assertTrue(controller.poll(canShowDialog = true, canSendEvents = true).verificationFailed)
        assertFalse(controller.poll(canShowDialog = true, canSendEvents = true).verificationFailed)
    }

    @Test
    fun installerStatusesMapToVerdicts() {
        // Codes follow PackageInstaller's status values: -1 pending user action, 0 success, 3
        // aborted, 6 storage failure. Plain failure 1 reads as failure- plus the number.
        assertEquals(InstallStatusMapper.Kind.USER_ACTION, InstallStatusMapper.kind(-1))
        assertEquals(InstallStatusMapper.Kind.SUCCESS, InstallStatusMapper.kind(0))
        assertEquals(InstallStatusMapper.Kind.ABORTED, InstallStatusMapper.kind(3))
        assertEquals(InstallStatusMapper.Kind.FAILED to "storage", InstallStatusMapper.kind(6) to InstallStatusMapper.detail(6))
        assertEquals("failure-1", InstallStatusMapper.detail(1))
    }

    @Test
    fun theWatchdogCountsFromTheLastPhaseChange() {
        // Time counts from the last call that changed the phase. CHECKING reaches its 100 ms at
        // 100, and PREPARING from 150 is fine. SESSION is not hung at 5,000, and PREPARING again
        // from 5,000 is hung at 6,000, once 1,000 ms have passed.
        val watchdog = InstallWatchdog(checkingLimitMs = 100, preparingLimitMs = 1_000)
        assertFalse(watchdog.hung(InstallPhase.CHECKING, 0))
        assertTrue(watchdog.hung(InstallPhase.CHECKING, 100))
        assertFalse(watchdog.hung(InstallPhase.PREPARING, 150))
        assertFalse(watchdog.hung(InstallPhase.SESSION, 5_000))
        assertFalse(watchdog.hung(InstallPhase.PREPARING, 5_000))
        assertTrue(watchdog.hung(InstallPhase.PREPARING, 6_000))
    }

    @Test
    fun aStaleSettingsResultDoesNotPairWithANewWait() {
        // begin gives true, then false after cancel, and the settings result that follows still
        // completes the wait. After another cancel, a late settings result is not paired.
        val wait = InstallPermissionWait()
        assertTrue(wait.begin())
        wait.cancel()
        assertFalse(wait.begin())
        wait.onSettingsResult()
        assertTrue(wait.returned(alive = true, resumed = true, resumeChecked = true, ready = true, hostFailed = false))
        wait.cancel()
        wait.onSettingsResult()
        assertFalse(wait.returned(alive = true, resumed = true, resumeChecked = true, ready = true, hostFailed = false))
        assertTrue(wait.userWish({}, { true }))
    }

    @Test
    fun aMainRequestThatNeverStartsIsAbandoned() {
        var ran = false
        val queued = mutableListOf<Runnable>()
        // The poster only queues, so the 20 ms wait ends with IllegalStateException, and running
        // the queued task later must not run the block.
        assertThrows(IllegalStateException::class.java) { updateMainRequest({ queued += it }, 20) { ran = true; true } }
        queued.single().run()
        assertFalse(ran)
        // A poster that runs the task at once returns the block's answer.
        assertTrue(updateMainRequest({ it.run() }, 20) { true })
    }

    @Test
    fun commitWaitEndsOnAnswerOrDeadline() {
        var polls = 0
        var now = 0L
        // The third poll answers true and ends the wait.
        waitUntilCommitted({ polls++; if (polls < 3) false else true }, { now }, { now += it })
        assertEquals(3, polls)
        polls = 0
        // A poll that never answers true is asked once at the start and once per step up to the
        // deadline, COMMIT_WAIT_MS / COMMIT_STEP_MS + 1 times.
        waitUntilCommitted({ polls++; false }, { now }, { now += it })
        assertEquals(COMMIT_WAIT_MS / COMMIT_STEP_MS + 1, polls.toLong())
        // A null answer ends the wait without sleeping; the sleep lambda would throw.
        waitUntilCommitted({ null }, { 0L }, { error("an unknown answer ends the wait") })
    }

    @Test
    fun copyVerifiedRefusesWrongSizeAndDigest() {
        val out = ByteArrayOutputStream()
        // Copies when size and digest match; a declared size one byte short, or a wrong digest,
        // throws IOException.
        copyVerified(ByteArrayInputStream(apk), out, apk.size.toLong(), hex(apk))
        assertEquals(apk.toList(), out.toByteArray().toList())
        assertThrows(IOException::class.java) { copyVerified(ByteArrayInputStream(apk), ByteArrayOutputStream(), apk.size - 1L, hex(apk)) }
        assertThrows(IOException::class.java) { copyVerified(ByteArrayInputStream(apk), ByteArrayOutputStream(), apk.size.toLong(), "0".repeat(64)) }
    }

    @Test
    fun theUpdateTransportFetchesOnlyFilesOfItsBase() {
        // Only https on the base host is allowed, with an explicit :443 and paths under /app/.
        // Plain http, another path, a .. segment, a query and another host are refused.
        val transport = HttpsUpdateTransport("https://updates.example/app/")
        transport.requireAllowedTarget("https://updates.example:443/app/latest-android.json")
        listOf("http://updates.example/app/a.apk", "https://updates.example/other/a.apk", "https://updates.example/app/..",
            "https://updates.example/app/a.apk?x=1", "https://evil.example/app/a.apk")
            .forEach { assertThrows(it, UpdateNetworkException::class.java) { transport.requireAllowedTarget(it) } }
    }
}
