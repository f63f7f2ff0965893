/*
 * Checks the licence layer through its public entry points. LicenseDomain turns a stored key and a
 * device fingerprint into a state and decides, channel by channel, whether a call may pass.
 * Rl1Verifier and its date and base64 helpers judge key text, and TimeClock keeps an anchor record
 * in a TimeVault to catch clock rollback and long offline use. AesGcmSealer seals data bound to
 * associated bytes, FileLicenseStorage keeps the sealed licence on disk, and HttpsLicenseTransport
 * limits where requests may go.
 */
package de.rallarix.gedaechtnistraining.license

import de.rallarix.gedaechtnistraining.host.HostEnvironment
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.io.IOException
import javax.crypto.KeyGenerator

class LicenceRulesTest {
    /**
     * TemporaryFolder creates its root before each test and deletes it afterwards; the get target
     * lets JUnit find the rule on the Kotlin property.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * The third lambda answers whether stored data exists: true gives hasStoredData and lets
     * export pass in read-only mode, while false or a thrown error counts as no data.
     */
    private val domain = LicenseDomain(Rl1Verifier(), { null }, { true })
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), used for demo lengths and offline spans.
     */
    private val day = 86_400_000L

    @Test
    fun withoutAStoredLicenceTheStateIsMissingAndReadOnly() {
        // With no stored licence the state is expected to be missing, yet read-only with data
        // present, so existing records stay readable.
        val state = domain.validatedState(null, "fp")
        assertEquals("missing", state.state)
        assertTrue(state.readOnly)
        assertTrue(state.hasStoredData)
        // A failing data check is expected to read as no stored data rather than throw out of
        // validatedState.
        assertFalse(LicenseDomain(Rl1Verifier(), { null }, { error("disk") }).validatedState(null, "fp").hasStoredData)
        // A key that is well formed but whose signature does not verify must give invalid with the
        // signature message, not missing.
        val forged = domain.validatedState(StoredLicense("RL1-dm-x-e30.AAAA", "fp"), "fp")
        assertEquals("invalid" to "Lizenzschlüssel-Signatur ist ungültig.", forged.state to forged.error)
    }

    @Test
    fun authorizeLetsLicenceChannelsPassAndKeepsReadOnlyToItsChannels() {
        val readOnly = domain.dataReadOnly(LicenseState("missing"))
        // A licence channel passes even with no state, as Allowed(false), while a read channel in
        // read-only mode gives Allowed(true).
        assertEquals(AccessDecision.Allowed(false), domain.authorize(null, "license-activate", emptyList()))
        assertEquals(AccessDecision.Allowed(true), domain.authorize(readOnly, "load-sessions", listOf("anna")))
        // Writing channels are refused in read-only mode with the read-only tag; a pilot_expired
        // error changes the wording to mention the pilot period.
        assertTrue((domain.authorize(readOnly, "save-session", emptyList()) as AccessDecision.Denied).message.startsWith("[LIZENZ_LESEMODUS] Lesemodus"))
        val pilotEnded = readOnly.copy(error = "pilot_expired")
        assertTrue((domain.authorize(pilotEnded, "save-ablauf-result", emptyList()) as AccessDecision.Denied).message.contains("Pilotzeitraum"))
        // No state at all denies even reads, with the generic licence message.
        assertEquals(AccessDecision.Denied("Gültige Lizenz erforderlich."), domain.authorize(null, "load-sessions", emptyList()))
    }

    @Test
    fun exportNeedsStoredDataInReadOnlyMode() {
        val empty = LicenseDomain(Rl1Verifier(), { null }, { false })
        // Export in read-only mode depends on stored data: the domain whose data check says false
        // is refused, the one saying true gets Allowed(true).
        assertEquals(AccessDecision.Denied("Gültige Lizenz erforderlich."), empty.authorize(empty.dataReadOnly(LicenseState("missing")), "export-begin", emptyList()))
        assertEquals(AccessDecision.Allowed(true), domain.authorize(domain.dataReadOnly(LicenseState("missing")), "export-begin", emptyList()))
        // A read-only state with the demo time prefix must not allow deactivation, even with key
        // and fingerprint present.
        assertFalse(domain.canDeactivate(domain.dataReadOnly(LicenseState("missing", licenseKey = "k", hardwareFingerprint = "f", timePrefix = "demo"))))
    }

    @Test
    fun demoExpiryRoundsRemainingDaysUp() {
        val issued = "2026-01-01"
        val start = Rl1Dates.parseIssuedAt(issued)!!
        // Remaining days round up: 1 ms after issue leaves just under 14 days and counts as 14,
        // and 1 ms before the end counts as 1. At exactly 14 days, before the issue date, or with
        // an unparseable date, the demo is expired with 0 days.
        assertEquals(Expiry(false, 14), checkDemoExpiry(issued, start + 1, 14 * day))
        assertEquals(Expiry(false, 1), checkDemoExpiry(issued, start + 14 * day - 1, 14 * day))
        assertEquals(Expiry(true, 0), checkDemoExpiry(issued, start + 14 * day, 14 * day))
        assertEquals(Expiry(true, 0), checkDemoExpiry(issued, start - 1, 14 * day))
        assertEquals(Expiry(true, 0), checkDemoExpiry("gestern", start, 14 * day))
    }

    @Test
    fun theVerifierRefusesKeysBeforeTrustingThem() {
        val verifier = Rl1Verifier()
        // An over-long key of 1025 characters is refused with the generic message before any
        // format parsing.
        assertEquals("Ungültiger Lizenzschlüssel.", verifier.verify("A".repeat(1025)).error)
        assertEquals("Ungültiges Key-Format: kein Trennzeichen gefunden.", verifier.verify("RL1-dm").error)
        // A key that passes the format checks but carries 86 'A' characters as signature must fail
        // with the signature message.
        assertEquals("Lizenzschlüssel-Signatur ist ungültig.", verifier.verify("RL1-dm-2026-e30." + "A".repeat(86)).error)
        // The lenient decoder is expected to skip spaces and line breaks and to drop whatever
        // follows the padding sign.
        assertArrayEquals("ab?".toByteArray(), nodeBase64Decode("Y W\n I_=ignored"))
        // HTTP dates must be canonical: the epoch parses to 0, but a one-digit day gives null.
        assertEquals(0L, parseCanonicalHttpDate("Thu, 01 Jan 1970 00:00:00 GMT"))
        assertNull(parseCanonicalHttpDate("Thu, 1 Jan 1970 00:00:00 GMT"))
    }

    /**
     * Keeps anchor records in a map keyed by binding, so the test can read and rewrite what
     * TimeClock stored.
     */
    private class MemoryVault : TimeVault {
        val entries = mutableMapOf<String, JSONObject>()
        override fun read(binding: String) = entries[binding]
        override fun write(binding: String, value: JSONObject) { entries[binding] = value }
    }

    @Test
    fun theTimeAnchorDetectsRollbackAndOfflineExpiry() {
        val limit = TIME_LIMITED.getValue("dm")
        val issued = "2026-01-01"
        val start = Rl1Dates.parseIssuedAt(issued)!!
        var wall = start + day
        var ticks = 0L
        val vault = MemoryVault()
        // Wall time and monotonic ticks come from the mutable locals, so the test can move each
        // clock on its own.
        val clock = TimeClock(vault, { wall }, { ticks }, limit)
        // Observing before ensure has written an anchor throws.
        assertThrows(ClockException::class.java) { clock.observe("k", "f") }
        clock.ensure("k", "f", issued, serverAt = wall)
        assertTrue(clock.observe("k", "f").usable)
        // An anchor belongs to its binding: a different key with the same fingerprint throws.
        assertThrows(ClockException::class.java) { clock.observe("other", "f") }
        // Moving wall time back 10 minutes (600,000 ms) while ticks stand still is reported as
        // rollback.
        wall -= 600_000
        assertEquals("rollback", clock.observe("k", "f").clockReason)
        wall += 600_000
        // Wall time is restored and ticks advance by the full offline limit, which must leave the
        // clock unusable with reason offline.
        ticks += limit.offlineMs
        val offline = clock.observe("k", "f")
        assertEquals("offline" to false, offline.clockReason to offline.usable)
        // The stored record is copied with offlineUntil pushed 10 days past now. A new TimeClock
        // that ensures without a server time must still throw on observe.
        val tampered = JSONObject(vault.entries.values.single().toString()).put("offlineUntil", wall + 10 * day)
        vault.entries.replaceAll { _, _ -> tampered }
        val fresh = TimeClock(vault, { wall }, { ticks }, limit)
        fresh.ensure("k", "f", issued)
        assertThrows(ClockException::class.java) { fresh.observe("k", "f") }
    }

    @Test
    fun anchorRecordsTakeOnlyExactSafeIntegers() {
        // A record round-trips through JSON. A fractional serverAt, a highWater above 2^53 − 1
        // such as Long.MAX_VALUE, or a non-string binding each make fromJson return null.
        val good = AnchorRecord(1, "b", 1, 2, 3, 4).toJson()
        assertEquals(AnchorRecord(1, "b", 1, 2, 3, 4), AnchorRecord.fromJson(good))
        assertNull(AnchorRecord.fromJson(JSONObject(good.toString()).put("serverAt", 1.5)))
        assertNull(AnchorRecord.fromJson(JSONObject(good.toString()).put("highWater", Long.MAX_VALUE)))
        assertNull(AnchorRecord.fromJson(JSONObject(good.toString()).put("binding", 7)))
    }

    private val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()

    @Test
    fun theSealerBindsItsDataAndMarksTamperingPermanent() {
        // Opening with the same associated bytes gives the plaintext back. Other associated bytes
        // or a first byte replaced by 2 throw a permanent SealerException; a key source that
        // throws gives an unavailable one instead.
        val sealer = AesGcmSealer { key }
        val sealed = sealer.seal("geheim".toByteArray(), "a".toByteArray())
        assertEquals("geheim", String(sealer.open(sealed, "a".toByteArray())))
        assertTrue(assertThrows(SealerException::class.java) { sealer.open(sealed, "b".toByteArray()) }.permanent)
        assertTrue(assertThrows(SealerException::class.java) { sealer.open(byteArrayOf(2) + sealed.drop(1), "a".toByteArray()) }.permanent)
        assertTrue(assertThrows(SealerException::class.java) { AesGcmSealer { error("keystore") }.seal(ByteArray(1), ByteArray(0)) }.unavailable)
    }

    @Test
    fun anUnreadableLicenceContainerIsDiscardedAndReported() {
        val dir = File(folder.root, "license")
        val sealer = AesGcmSealer { key }
        val storage = FileLicenseStorage(SealedFileStore(dir, sealer), sealer)
        assertTrue(storage.isAvailable())
        // A written licence reads back. 40 bytes of 1 written over the file make readLicense
        // return null, set licenseDiscarded and delete the file.
        storage.writeLicense(JSONObject().put("license_key", "k"))
        assertEquals("k", storage.readLicense()!!.getString("license_key"))
        File(dir, FileLicenseStorage.LICENSE_FILE).writeBytes(ByteArray(40) { 1 })
        assertNull(storage.readLicense())
        assertTrue(storage.licenseDiscarded)
        assertFalse(File(dir, FileLicenseStorage.LICENSE_FILE).exists())
    }

    @Test
    fun theLicenceTransportTalksOnlyToItsOwnService() {
        // With port -1, the host is expected to match in any letter case with an explicit :443.
        // Plain http, other hosts, port 8443, user info and unparsable text each throw
        // IOException.
        val transport = HttpsLicenseTransport(HostEnvironment.current.copy(licenseHost = "lizenz.example", licensePort = -1))
        transport.requireAllowedTarget("https://LIZENZ.example:443/api/public/activate")
        listOf("http://lizenz.example/a", "https://andere.example/a", "https://lizenz.example:8443/a", "https://u@lizenz.example/a", "kaputt")
            .forEach { assertThrows(it, IOException::class.java) { transport.requireAllowedTarget(it) } }
    }
}
