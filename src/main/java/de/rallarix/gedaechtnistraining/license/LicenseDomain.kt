/*
 * Turns a stored licence and the current device fingerprint into a LicenseState, then decides for
 * each request channel whether an action is allowed. validatedState checks the key through the
 * verifier and the device binding. For tiers listed in TIME_LIMITED it also checks the time window
 * against a clock observation from clockFor. Every non-valid outcome goes through dataReadOnly,
 * which marks it read-only and records whether stored data exists. authorize and authorizeExport
 * then read that state's read-only flag, error, clock reason and effective features. Top-level
 * helpers hold the tier tables, expiry arithmetic, a strict HTTP date parser and a lenient Base64
 * decoder.
 */
package de.rallarix.gedaechtnistraining.license

import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject

/**
 * Domain rules for licence validation and access decisions.
 */
class LicenseDomain(
    private val verifier: Rl1Verifier,
    private val clockFor: (tierCode: String) -> ClockSource?,
    private val hasStoredData: () -> Boolean,
    private val zone: () -> ZoneId = { ZoneId.systemDefault() }
) {
    // Checks run in order and the first failure wins: missing licence, bad key, no fingerprint,
    // fingerprint mismatch. Tiers absent from TIME_LIMITED are returned valid with no clock
    // lookup.
    fun validatedState(stored: StoredLicense?, fingerprint: String?): LicenseState {
        if (stored == null) {
            return dataReadOnly(LicenseState("missing"))
        }
        val r = verifier.verify(stored.licenseKey)
        if (!r.valid) return invalidState(r.error)
        if (fingerprint == null) return invalidState(LicenseConstants.MSG_FINGERPRINT_UNAVAILABLE)
        if (stored.hardwareFingerprint != fingerprint) return invalidState(LicenseConstants.MSG_BINDING)
        val p = r.payload!!
        // Unknown tier codes resolve to tier "unknown" with no features, yet the state is still
        // built as "valid".
        val t = resolveTier(p.tierCode)
        var st = LicenseState(
            state = "valid",
            tier = t.tier,
            licenseKey = stored.licenseKey,
            keyId = p.keyId,
            hardwareFingerprint = fingerprint,
            issuedAt = p.issuedAt,
            features = t.features
        )
        val limit = TIME_LIMITED[p.tierCode] ?: return st
        val isPlt = p.tierCode == "plt"
        val flag = if (isPlt) "pilot" else "demo"
        val start = Rl1Dates.parseIssuedAt(p.issuedAt)!!
        if (isPlt) {
            // pilotEnd is the exact end instant in UTC. pilotLastDay is the UTC date one day before
            // that end. A start at the beginning of epoch day 100 ends at day 142, and pilotLastDay
            // names day 141.
            val eightyFive = Instant.ofEpochMilli(start + limit.durationMs)
            // Division floors, so a start at noon of day 100 ends at noon of day 142 and still
            // gives day 141.
            st = st.copy(
                timePrefix = flag,
                pilotLastDay = LocalDate.ofEpochDay(
                    (start + limit.durationMs - 86400000L) / 86400000L
                ).toString(),
                pilotEnd = PILOT_END_FORMAT.format(eightyFive)
            )
        }
        try {
            // A missing clock source and a null observation both end in the catch block below, the
            // same as any exception the observation throws.
            val source = clockFor(p.tierCode)
            val clock = source?.observe(stored.licenseKey, fingerprint)
                ?: throw ClockException(HostMessages.TIME_PROOF_UNAVAILABLE.text)
            // Expiry is tested against both the device clock and the server clock, and either one
            // expiring counts; remaining days come from the device clock only.
            val now = checkDemoExpiry(p.issuedAt, clock.now, limit.durationMs)
            val serverExpired = checkDemoExpiry(p.issuedAt, clock.serverNow, limit.durationMs)
            val expired = now.expired || serverExpired.expired
            st = st.copy(
                timePrefix = flag,
                offlineUntil = clock.offlineUntil,
                remainingDays = now.remainingDays,
                expired = expired
            )
            // Expiry is checked before clock usability, so an expired licence reports
            // "demo_expired" or "pilot_expired" rather than a clock error.
            if (expired) {
                st = st.copy(
                    state = "expired",
                    error = "${flag}_expired",
                    features = emptyList()
                )
            } else if (!clock.usable) {
                st = st.copy(
                    state = "invalid",
                    error = if (isPlt) pilotClockError(clock.clockReason, clock.resumeAt) else clock.error,
                    features = emptyList(),
                    reservationPending = clock.renewalRequired
                )
                if (isPlt) st = st.copy(clockReason = clock.clockReason, clockResumeAt = clock.resumeAt)
            }
        } catch (e: Exception) {
            // Demo falls back to a fresh invalid state carrying the exception text, dropping tier,
            // key and fingerprint. Pilot keeps its fields and reports the "anchor" reason with the
            // offline message.
            if (!isPlt) return invalidState(e.message).copy(timePrefix = "demo", remainingDays = 0, expired = false)
            st = st.copy(state = "invalid", clockReason = "anchor",
                error = pilotClockError(null, null), features = emptyList(), remainingDays = 0)
        }
        // Non-valid results, including expired ones, are made read-only here; a valid state is
        // returned as built.
        if (!st.valid) return dataReadOnly(st)
        return st
    }

    private fun invalidState(error: String?) = dataReadOnly(LicenseState("invalid", error = error))

    fun dataReadOnly(state: LicenseState): LicenseState {
        // A failing data check counts as no stored data, which in turn denies export in read-only
        // mode.
        val hasData = try {
            hasStoredData()
        } catch (e: Exception) {
            false
        }
        return state.copy(readOnly = true, readOnlyFeatures = LicenseConstants.READ_ONLY_FEATURES, hasStoredData = hasData)
    }

    // Order matters: licence and update channels, export, the read-only gate, validity, channel
    // feature, then profile ids. A read-only state passes the validity check even when not valid,
    // so the read-only gate must come first to keep other channels out.
    fun authorize(
        state: LicenseState?,
        channel: String,
        profileIds: List<String>
    ): AccessDecision {
        // These channels are allowed even with a null state, so a missing or expired licence can
        // still be activated or updated.
        if (channel.startsWith("license-") || channel == "install-update") {
            return AccessDecision.Allowed(readOnly = false)
        }
        if (channel == "export-begin") return authorizeExport(state)
        if (state?.readOnly == true && channel !in LicenseConstants.READ_ONLY_CHANNELS) {
            val text = if (state.error == "pilot_expired") {
                "Der Pilotzeitraum ist soeben zu Ende gegangen. Dieses Ergebnis wird nicht mehr gespeichert."
            } else {
                // Only a clock rollback appends the stored error text; other reasons leave the
                // message generic.
                val detail = if (state.clockReason == "rollback") state.error.orEmpty() else ""
                "Lesemodus: Für Training und Speichern ist eine gültige Lizenz erforderlich. $detail"
            }
            return AccessDecision.Denied("[LIZENZ_LESEMODUS] $text")
        }
        if (state == null || (!state.valid && !state.readOnly)) {
            return AccessDecision.Denied("Gültige Lizenz erforderlich.")
        }
        val features = licenseFeatures(state)
        // In read-only mode a channel containing "ablauf" needs "statistics" instead of
        // "trainingsablauf"; channels matching neither rule need no feature.
        val required = if (channel.contains("ablauf")) {
            if (!state.readOnly) "trainingsablauf" else "statistics"
        } else if (channel == "load-sessions") "statistics" else null
        if (required != null && required !in features) {
            return AccessDecision.Denied("Lizenzberechtigung fehlt.")
        }
        // Duplicates collapse first. Without multiProfile, any id other than "_default" is denied,
        // and an empty list passes.
        for (id in profileIds.toSet()) {
            if ("multiProfile" !in features && id != "_default") {
                return AccessDecision.Denied("[LIZENZ_LESEMODUS] Home erlaubt nur das eigene Profil.")
            }
        }
        return AccessDecision.Allowed(state.readOnly)
    }

    private fun authorizeExport(state: LicenseState?): AccessDecision {
        if (state == null || (!state.valid && !state.readOnly)) {
            return AccessDecision.Denied("Gültige Lizenz erforderlich.")
        }
        // A read-only workspace without stored data has nothing to export.
        if (state.readOnly && !state.hasStoredData) {
            return AccessDecision.Denied("Gültige Lizenz erforderlich.")
        }
        if ("export" !in licenseFeatures(state)) {
            return AccessDecision.Denied("Lizenzberechtigung fehlt.")
        }
        return AccessDecision.Allowed(state.readOnly)
    }

    // Besides being valid, or read-only outside demo, the state must still carry a non-empty key
    // and fingerprint.
    fun canDeactivate(state: LicenseState?): Boolean =
        state != null &&
            (state.valid || (state.readOnly && !state.isDemo)) &&
            !state.licenseKey.isNullOrEmpty() &&
            !state.hardwareFingerprint.isNullOrEmpty()

    // Only a rollback with a known resume time gets the dated message, shown in zone() with
    // localFormat. Every other case, including the catch path's null arguments, gets the offline
    // text.
    fun pilotClockError(clockReason: String?, resumeAt: Long?): String =
        if (clockReason == "rollback" && resumeAt != null) {
            "Die Systemzeit wurde zurückgestellt. Bitte Datum und Uhrzeit prüfen. " +
                "Training ist frühestens ab ${Instant.ofEpochMilli(resumeAt).atZone(zone()).format(localFormat)} wieder nutzbar, wenn die Uhr korrekt eingestellt ist. " +
                "Falls das nicht hilft, bitte den Support kontaktieren."
        } else {
            "Der Pilotzeitraum konnte nicht online bestätigt werden. Bitte die App einmal mit Internetverbindung starten. " +
                "Bis dahin kannst du deine Daten ansehen, exportieren und löschen."
        }

    private val localFormat = DateTimeFormatter.ofPattern("d.M.yyyy, HH:mm:ss", Locale.GERMANY)

    private companion object {
        val PILOT_END_FORMAT: DateTimeFormatter = DateTimeFormatter
            .ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSS'Z'")
            .withZone(ZoneOffset.UTC)
    }
}

/**
 * Only bch lacks multiProfile and trainingsablauf, which is why authorize restricts it to the
 * "_default" profile.
 */
val TIER_MAP: Map<String, TierInfo> = linkedMapOf(
    "bch" to TierInfo("b2c-home", listOf("statistics", "export")),
    "bbs" to TierInfo("b2b-single", listOf("multiProfile", "statistics", "export", "trainingsablauf")),
    "bbt" to TierInfo("b2b-team", listOf("multiProfile", "statistics", "export", "trainingsablauf")),
    "ent" to TierInfo("enterprise", listOf("multiProfile", "statistics", "export", "trainingsablauf")),
    "dm" to TierInfo("demo", listOf("multiProfile", "statistics", "export", "trainingsablauf")),
    "plt" to TierInfo("pilot", listOf("multiProfile", "statistics", "export", "trainingsablauf"))
)

/**
 * Only tiers listed here get the clock-based expiry checks in validatedState.
 */
val TIME_LIMITED: Map<String, TimeLimit> = linkedMapOf(
    "dm" to TimeLimit(1209600000L, 259200000L, 300000L, 60000L),
    "plt" to TimeLimit(3628800000L, 604800000L, 43200000L, 600000L)
)

fun resolveTier(tierCode: String): TierInfo = TIER_MAP[tierCode] ?: TierInfo("unknown", emptyList())

private val HTTP_DATE = DateTimeFormatter
    .ofPattern("EEE, dd MMM uuuu HH:mm:ss 'GMT'", Locale.ENGLISH)

/**
 * The parsed value is formatted again and must match the input exactly, so any other form returns
 * null, as do null and unparseable input. Locale.ENGLISH fixes the day and month names whatever
 * the device locale is. The result is epoch milliseconds in UTC.
 */
fun parseCanonicalHttpDate(date: String?): Long? = try {
    if (date == null) null else {
        val instant = LocalDateTime.parse(date, HTTP_DATE)
        if (HTTP_DATE.format(instant) == date) instant.toInstant(ZoneOffset.UTC).toEpochMilli() else null
    }
} catch (_: Exception) { null }

/**
 * An unparseable issuedAt counts as expired with 0 days, and so does a clock reading earlier than
 * issuedAt.
 */
fun checkDemoExpiry(issuedAt: String, nowMs: Long, durationMs: Long): Expiry {
    var expired = true
    var remaining = 0
    val issuedAtMs = Rl1Dates.parseIssuedAt(issuedAt)
    if (issuedAtMs != null) {
        val expiryMs = issuedAtMs + durationMs
        val remainingMs = expiryMs - nowMs
        expired = remainingMs <= 0L || nowMs < issuedAtMs
        // Days round up: with 1 day and 1 ms left the result is 2, and with exactly 1 day left it
        // is 1.
        remaining = if (nowMs < issuedAtMs || remainingMs <= 0L) 0 else {
            ((remainingMs + 86_400_000L - 1L) / 86_400_000L).toInt()
        }
    }
    return Expiry(expired, remaining)
}

/**
 * Accepts standard and URL-safe alphabets alike, skips unknown characters and stops at the first
 * '='. Leftover bits short of a byte are dropped.
 */
fun nodeBase64Decode(input: String): ByteArray {
    val out = ByteArrayOutputStream(input.length * 3 / 4 + 3)
    var buffer = 0
    var bits = 0
    for (c in input) {
        if (c == '=') break
        // Each character maps into 0–63: 'a' gives 97−71 = 26 and '0' gives 48+4 = 52.
        val value = when (c) {
            in 'A'..'Z' -> c.code - 65
            in 'a'..'z' -> c.code - 71
            in '0'..'9' -> c.code + 4
            '+', '-' -> 62
            '/', '_' -> 63
            else -> continue
        }
        buffer = (buffer shl 6) or value
        bits += 6
        // Example "TQ": T=19, Q=16. After Q the buffer is 1232 with 12 bits, so 1232 shr 4 = 77 is
        // written and the 4 low bits remain.
        if (bits >= 8) {
            bits -= 8
            out.write((buffer shr bits) and 0xff)
            // Only the unwritten low bits are kept, so the buffer never grows past a few bits.
            buffer = buffer and ((1 shl bits) - 1)
        }
    }
    return out.toByteArray()
}

/**
 * Features in effect: the read-only set in read-only mode, otherwise the licensed ones.
 */
fun licenseFeatures(state: LicenseState?): List<String> = when {
    state?.readOnly == true -> state.readOnlyFeatures
    state != null -> state.features ?: emptyList()
    else -> emptyList()
}

/**
 * Serializes [state] for the renderer.
 */
fun redactStateForRenderer(state: LicenseState): JSONObject =
    state.toJson(false)
