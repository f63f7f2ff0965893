/*
 * Keeps a demo clock that time-limits the trial through a stored anchor record for each license
 * binding. ensure checks the anchor from the vault, or rebuilds it from a server time. It then
 * extends the reservation, writes the anchor back and caches it as a Grant with the current
 * monotonic tick count. observe, isFresh and renewalWorthwhile judge the present time against that
 * cached grant. grant and error are volatile: a failure clears grant and stores the message that
 * observe later throws, so observe only works after an ensure succeeds.
 */
package de.rallarix.gedaechtnistraining.license

import java.security.MessageDigest

class TimeClock(private val vault: TimeVault, private val wallNow: () -> Long, private val ticksNow: () -> Long, private val limit: TimeLimit) : ClockSource {
    /**
     * base is the trusted time when the grant was made and ticks the monotonic reading at that
     * moment; later time is base plus ticks elapsed.
     */
    private class Grant(val record: AnchorRecord, val base: Long, val ticks: Long)
    @Volatile private var grant: Grant? = null
    @Volatile private var error: String? = null
    /**
     * Lowercase hex SHA-256 of key and fingerprint joined by a newline, so a change in either
     * gives a different binding and vault entry.
     */
    fun identity(key: String, fingerprint: String): String = MessageDigest.getInstance("SHA-256").digest("$key\n$fingerprint".toByteArray())
        .joinToString("") { "%02x".format(it) }
    @Throws(ClockException::class)
    private fun issuedMs(issuedAt: String): Long = Rl1Dates.parseIssuedAt(issuedAt) ?: throw ClockException("Ungültiges Ausstellungsdatum.")
    @Throws(ClockException::class)
    private fun checked(record: AnchorRecord?, binding: String, issuedAt: String): AnchorRecord {
        val issued = issuedMs(issuedAt); val trial = issued + limit.durationMs
        if (record == null || record.version != 1L || record.binding != binding || record.serverAt < issued || record.offlineUntil > record.serverAt + limit.offlineMs ||
            record.offlineUntil != minOf(record.serverAt + limit.offlineMs, trial) || record.highWater < record.serverAt)
            throw ClockException("Demo-Zeitanker fehlt oder ist beschädigt. Bitte einmal online erneut prüfen.")
        return record
    }
    override fun observe(key: String?, fingerprint: String?): ClockObservation {
        // Without a grant, the last ensure error is thrown, else a request for one online check.
        val g = grant ?: throw ClockException(error ?: "Demo benötigt einmalig eine Online-Prüfung des Zeitankers.")
        // A null or empty key skips the binding check; internal callers pass null after comparing
        // bindings themselves.
        if (!key.isNullOrEmpty() && g.record.binding != identity(key, fingerprint.orEmpty())) throw ClockException("Demo-Zeitanker gehört zu einer anderen Lizenz.")
        val r = g.record; val wall = wallNow()
        // Monotonic ticks keep the clock from running backwards even if the wall clock does
        val elapsed = (ticksNow() - g.ticks).coerceAtLeast(0)
        // Time never falls below the grant base plus elapsed ticks: base 1000, 500 ticks later and
        // wall 1200 give now 1500.
        val now = maxOf(wall, g.base + elapsed)
        // A wall clock more than five minutes behind the last seen wall time counts as rolled
        // back, whatever now says.
        val rolled = wall < r.wallSeenAt - ROLLBACK_TOLERANCE_MS
        // Rollback outranks offline expiry, which outranks a used-up reservation.
        val message = when {
            rolled -> "Systemzeit wurde zurückgestellt. Bitte Uhr korrigieren und erneut prüfen."
            now >= r.offlineUntil -> "Offline-Freigabe der Demo abgelaufen. Bitte online erneut prüfen."
            now >= r.highWater -> "Demo-Zeitreservierung muss erneuert werden."
            else -> null
        }
        return ClockObservation(now, r.serverAt, r.offlineUntil, rolled, message == null, message,
            !rolled && now < r.offlineUntil && now >= r.highWater,
            if (rolled) "rollback" else if (now >= r.offlineUntil) "offline" else if (message != null) "reservation" else null,
            if (rolled) r.wallSeenAt - ROLLBACK_TOLERANCE_MS else null)
    }
    fun isFresh(key: String, fingerprint: String, freshMarginMs: Long = FRESH_MARGIN_MS): Boolean {
        val g = grant ?: return false
        return g.record.binding == identity(key, fingerprint) && try {
            val observed = observe(null, null); observed.usable && observed.now < g.record.highWater - freshMarginMs
        } catch (_: Exception) { false }
    }
    fun renewalWorthwhile(key: String, fingerprint: String): Boolean {
        val g = grant
        if (g == null || g.record.binding != identity(key, fingerprint)) return true
        val observed = try { observe(null, null) } catch (_: Exception) { return true }
        // Renewal pays off only while not rolled back and inside the offline window, and when the
        // reservation is unusable or within the margin of its end.
        return !observed.rolledBack && observed.now < observed.offlineUntil && (!observed.usable || observed.now >= g.record.highWater - FRESH_MARGIN_MS)
    }
    fun ensure(key: String, fingerprint: String, issuedAt: String, serverAt: Long? = null, serverTicks: Long = ticksNow(), freshMarginMs: Long = FRESH_MARGIN_MS) {
        val binding = identity(key, fingerprint)
        // Without a server time, a still-fresh grant for the same binding makes ensure return
        // without touching the vault.
        grant?.takeIf { it.record.binding == binding && serverAt == null }?.let {
            try {
                val observed = observe(null, null)
                if (observed.usable && observed.now < it.record.highWater - freshMarginMs) return
            } catch (_: Exception) {}
        }
        // A server time allows starting over without a valid stored anchor
        val existing = try { checked(AnchorRecord.fromJson(vault.read(binding)), binding, issuedAt) } catch (exception: Exception) {
            // Without a server time a missing or bad anchor is final: error is set and grant
            // cleared; with one, the anchor is rebuilt from scratch.
            if (serverAt == null) { error = exception.message; grant = null; return }; null
        }
        try {
            val priorGrant = grant?.takeIf { it.record.binding == binding }
            val ticks = ticksNow()
            // Floor is the largest of wall time, the prior grant advanced by ticks, or the stored
            // highWater, so renewals never move time back.
            val floor = maxOf(wallNow(), priorGrant?.let { it.base + (ticks - it.ticks).coerceAtLeast(0) } ?: existing?.highWater ?: 0L)
            var verified = existing; var base = floor
            if (serverAt != null) {
                val issued = issuedMs(issuedAt)
                if (serverAt < issued || serverAt > MAX_SAFE_TIME) throw ClockException("Ungültige Serverzeit.")
                base = maxOf(base, serverAt + (ticks - serverTicks).coerceAtLeast(0))
                verified = AnchorRecord(1L, binding, serverAt, minOf(serverAt + limit.offlineMs, issued + limit.durationMs),
                    maxOf(existing?.highWater ?: 0L, base), maxOf(existing?.wallSeenAt ?: 0L, wallNow()))
            }
            val current = verified ?: throw ClockException("Demo-Zeitanker fehlt. Bitte einmal online erneut prüfen.")
            // highWater reserves up to reservationMs past base, capped at offlineUntil, but never
            // shrinks or drops below base; e.g. base 10_000, reservationMs 5_000, offlineUntil
            // 12_000 gives at least 12_000.
            val next = current.copy(highWater = maxOf(current.highWater, minOf(base + limit.reservationMs, current.offlineUntil), base),
                wallSeenAt = maxOf(current.wallSeenAt, wallNow()))
            // A failed vault write lands in catch and leaves no grant.
            vault.write(binding, next.toJson()); grant = Grant(next, base, ticks); error = null
        } catch (exception: Exception) { error = exception.message; grant = null }
    }
    private companion object {
        const val MAX_SAFE_TIME = 9_007_199_254_740_991L
        const val ROLLBACK_TOLERANCE_MS = 300_000L
        const val FRESH_MARGIN_MS = 10_000L
    }
}
