/*
 * Implements the desktop license service: it verifies stored keys, activates and releases them
 * through the license endpoints, and keeps one clock per time-limited tier that is updated with
 * server time. Every state-changing operation runs as a task on one single-thread FIFO executor,
 * reached through enqueue, await and inFifo. Read methods such as getState, getTier and authorize
 * evaluate the stored license on the caller's thread and only queue an anchor renewal. After
 * prepare, a one-second scheduled tick queues at most one background check whenever a timed
 * license's clock is not fresh or a server-time refresh is due. enforce and unpublish share
 * publishLock so each state change is published once and the last one can be rolled back.
 */
package de.rallarix.gedaechtnistraining.license

import de.rallarix.gedaechtnistraining.host.HostEnvironment
import java.security.SecureRandom
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.ceil
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Desktop-[LicenseService]: Aktivierung, Prüfung und Freigabe über den
 * Lizenzdienst. Schreibende Lizenzoperationen laufen nacheinander in einer
 * FIFO; zeitbegrenzte Tarife führen je Tarif eine [TimeClock].
 */
class LicenseServiceImpl(
    private val storage: LicenseStorage,
    private val transport: LicenseTransport,
    private val fingerprintProvider: () -> String?,
    private val environment: HostEnvironment = HostEnvironment.current,
    private val hasStoredData: () -> Boolean,
    private val wallNow: () -> Long,
    private val ticksNow: () -> Long,
    private val verifier: Rl1Verifier = Rl1Verifier(),
    private val randomHex: () -> String = { secureHex(16) },
    private val randomUuid: () -> String = { UUID.randomUUID().toString() },
    private val zone: () -> ZoneId = { ZoneId.systemDefault() },
    private val schedulerFactory: () -> ScheduledExecutorService = {
        Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "rallarix-license-tick").apply { isDaemon = true }
        }
    },
) : LicenseService {

    // Set once, under queueLock, by close. enqueue, prepare and backgroundTick read it and refuse
    // further work afterwards.
    @Volatile private var closed = false

    // Written only under queueLock: by prepare after creating the scheduler, and by close, which
    // clears it before shutting the scheduler down.
    private var scheduler: ScheduledExecutorService? = null
    // Cached result of the last probe. Once true, storageAvailable returns true without probing
    // again; only probeStorage can set it back to false.
    @Volatile private var safeStorageAvailable = false
    // Tick reading taken at the last probe. NEVER_PROBED marks that no probe has happened yet, so
    // the first check is never blocked by the cooling window.
    @Volatile private var lastProbeTicks = NEVER_PROBED
    // Makes prepare run only once: only the first caller's compareAndSet from false to true gets
    // past the guard.
    private val started = AtomicBoolean(false)
    // True while a background check is queued or running. The check resets it in its finally
    // block, and backgroundTick resets it when enqueue throws.
    private val backgroundPending = AtomicBoolean(false)

    /** Zählt die eingereihten Hintergrundprüfungen. */
    internal val backgroundJobsEnqueued = AtomicInteger(0)

    // Tick value before which background refreshes are skipped. It starts at Long.MIN_VALUE, so
    // there is no backoff until requestDemoTime gets no response from the service.
    @Volatile private var backgroundBackoffUntil = Long.MIN_VALUE

    /** Schützt [closed], [lastOperation] und den Scheduler. */
    private val queueLock = Any()
    // Most recently queued entry that has not finished. Each task clears it on completion, but
    // only if no newer entry has replaced it. This lets enqueue merge a demo check only into a
    // demo check that is still pending.
    private var lastOperation: Entry? = null

    /** Führt die Lizenzoperationen nacheinander auf einem Daemon-Thread aus. */
    private val fifo: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "rallarix-license-fifo").apply { isDaemon = true }
    }

    /** Schützt die Veröffentlichungsdaten von [enforce] und [unpublish]. */
    private val publishLock = Any()
    // Valid flag and signature of the last state given out by enforce; unpublish restores its
    // previous value.
    private var lastPublished: Published? = null
    // Activation notice that activateInFifo leaves for the next enforce call. enforce consumes it,
    // and it is attached only when that state is valid.
    private var pendingNotice: JSONObject? = null
    // Last change returned by enforce, together with the previous Published and its notice, so
    // that unpublish can undo exactly that change.
    private var issued: Issued? = null
    // Message from the last successful deactivation. getState shows it only while the state is
    // "missing", and a later successful activation clears it.
    @Volatile private var licenseDeactivationMessage: String? = null

    /** Je zeitbegrenztem Tarif eine [TimeClock]. */
    private val clocks: Map<String, TimeClock> = TIME_LIMITED.mapValues {
        // Each clock of a time-limited tier gets its own entry from TIME_LIMITED, and all clocks
        // share storage.vault and the same wall and tick sources.
        TimeClock(storage.vault, wallNow, ticksNow, it.value)
    }

    // The domain looks up clocks by tier code through the map. A tier without an entry yields
    // null, which leaves that tier without a clock.
    private val domain = LicenseDomain(
        verifier = verifier,
        clockFor = { clocks[it] },
        hasStoredData = hasStoredData,
        zone = zone,
    )
    // Per license key, the tick value from which the next server-time request is allowed.
    // requestDemoTime writes it on the FIFO thread, and refreshDue reads it from the scheduler
    // thread.
    private val timeRefreshAfter = ConcurrentHashMap<String, Long>()

    /**
     * Reiht [work] in die FIFO ein. Eine Demo-Prüfung direkt hinter einer
     * noch offenen Demo-Prüfung teilt sich deren Auftrag.
     */
    private fun enqueue(demoCheck: Boolean, work: () -> Any?): Future<Any?> = synchronized(queueLock) {
        // Checked under the same lock that close uses to set the flag, so no task can be handed to
        // the executor after it has been shut down.
        if (closed) throw IllegalStateException(MSG_CLOSED)
        val latest = lastOperation

        // Merging: a demo check directly behind a still-unfinished demo check returns that check's
        // future, so both callers receive the same result. A non-demo operation queued in between
        // stops the merge, because only lastOperation is compared.
        if (demoCheck && latest != null && latest.demoCheck) return latest.future

        // The task body refers to entry before entry is assigned. This is safe because execute is
        // only called after the assignment, so the task cannot start earlier.
        lateinit var entry: Entry
        val future = FutureTask<Any?> {
            try {
                work()
            } finally {
                synchronized(queueLock) {
                    // The identity check prevents a finishing task from clearing a newer entry
                    // that was queued while it ran.
                    if (lastOperation === entry) lastOperation = null
                }
            }
        }
        // entry is recorded before execute, so a demo check that arrives immediately afterwards
        // can already attach to it.
        entry = Entry(demoCheck, future)
        lastOperation = entry
        // Execution happens outside the caller's thread; the caller only waits for the result in
        // await.
        fifo.execute(future)
        future
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> await(future: Future<Any?>): T = try {
        // The unchecked cast relies on work having returned the type the caller asked for. A
        // merged future returns the other caller's result, which is the same kind of result.
        future.get() as T
    } catch (error: ExecutionException) {
        // The task's own exception is passed to the caller instead of the ExecutionException
        // wrapper, so failures look the same as a direct call.
        throw error.cause ?: error
    } catch (error: InterruptedException) {
        // Restores the interrupt flag that get() cleared before reporting the interruption as an
        // IllegalStateException. The queued task itself keeps running.
        Thread.currentThread().interrupt()
        throw IllegalStateException("Lizenzoperation unterbrochen.", error)
    }

    private fun <T> inFifo(demoCheck: Boolean = false, work: () -> T): T =
        await(enqueue(demoCheck) { work() })

    /** Prüft den sicheren Speicher und merkt sich Ergebnis und Zeitpunkt. */
    private fun probeStorage(): Boolean {
        // Always asks the storage, bypassing the cooling window. activate, deactivate and prepare
        // use this to get a current answer.
        val available = storage.isAvailable()
        safeStorageAvailable = available
        lastProbeTicks = ticksNow()
        return available
    }

    /** Nach einer fehlgeschlagenen Prüfung wird frühestens nach [REPROBE_MS] erneut geprüft. */
    private fun storageAvailable(): Boolean {
        if (safeStorageAvailable) return true
        val lastProbe = lastProbeTicks
        // Example: if a probe fails at tick 1_000, calls up to tick 5_999 return false without
        // probing, and at tick 6_000 the storage is probed again.
        val cooling = lastProbe != NEVER_PROBED &&
            ticksNow() - lastProbe < REPROBE_MS
        if (cooling) return false
        return probeStorage()
    }

    /** Liest die gespeicherte Lizenz, wenn der Speicher verfügbar ist. */
    private fun readStored(): JSONObject? = if (storageAvailable()) storage.readLicense() else null

    /** Geprüfter Zustand; eine verworfene Lizenz wird mit eigenem Hinweis gemeldet. */
    private fun validatedState(): LicenseState {
        val state = domain.validatedState(
            stored = StoredLicense.fromJson(readStored()),
            fingerprint = fingerprintProvider(),
        )
        // A "missing" state is reported with the discarded-license message only when storage says
        // a license was discarded. All other states are returned unchanged.
        return if (state.state == "missing" && storage.licenseDiscarded) {
            state.copy(error = HostMessages.LICENSE_DISCARDED.text)
        } else {
            state
        }
    }

    private fun redacted(state: LicenseState): JSONObject = redactStateForRenderer(state)

    /** Fehlerantwort mit Fehlertext. */
    private fun failure(error: String): JSONObject =
        JSONObject().put("success", false).put("error", error)

    private fun getCurrentTierCode(): String? {
        // Without stored data or a key, the method returns null, which callers treat as no current
        // tier.
        val data = StoredLicense.fromJson(readStored()) ?: return null
        val key = data.licenseKey ?: return null
        // An invalid verification gives null even if a payload could be read, so only a valid key
        // counts as time-limited.
        val verified = verifier.verify(key).takeIf { it.valid } ?: return null
        return verified.payload?.tierCode
    }

    private fun isTimeLimitedNow(): Boolean {
        val tier = getCurrentTierCode() ?: return false
        return TIME_LIMITED.containsKey(tier)
    }

    private class TimedLicense(
        val key: String,
        val fingerprint: String,
        val payload: Rl1Payload,
        val clock: TimeClock,
    )

    /** Gültige, an dieses Gerät gebundene zeitbegrenzte Lizenz oder `null`. */
    private fun timedLicense(): TimedLicense? {
        val data = StoredLicense.fromJson(readStored()) ?: return null
        val key = data.licenseKey ?: return null
        val result = verifier.verify(key)
        val payload = result.payload ?: return null
        /**
         * Only tiers that have a clock count as timed. The payload is read before validity is
         * checked, but validity is still required at the end.
         */
        val clock = clocks[payload.tierCode] ?: return null
        val fingerprint = fingerprintProvider() ?: return null
        /**
         * Both a valid key signature and a stored fingerprint equal to the current device
         * fingerprint are required; otherwise the result is null.
         */
        if (result.valid && data.hardwareFingerprint == fingerprint) {
            return TimedLicense(key, fingerprint, payload, clock)
        }
        return null
    }

    /**
     * Stellt die Uhr der zeitbegrenzten Lizenz sicher; mit
     * [coverNetworkRequest] wird zusätzlich [REQUEST_COVER_MS] übergeben.
     */
    private fun prepareDemoClock(coverNetworkRequest: Boolean = false) {
        val checkedLicense = timedLicense() ?: return
        if (coverNetworkRequest) {
            // The two calls differ only in the extra freshMarginMs. Without a timed license,
            // neither call is made.
            checkedLicense.clock.ensure(
                checkedLicense.key,
                checkedLicense.fingerprint,
                checkedLicense.payload.issuedAt,
                freshMarginMs = REQUEST_COVER_MS,
            )
            return
        }
        checkedLicense.clock.ensure(
            checkedLicense.key,
            checkedLicense.fingerprint,
            checkedLicense.payload.issuedAt,
        )
    }

    // False when there is no valid timed license bound to this device. Otherwise the tier's clock
    // decides whether a renewal is worthwhile.
    private fun anchorRenewalDue(): Boolean = timedLicense()?.let {
        it.clock.renewalWorthwhile(it.key, it.fingerprint)
    } ?: false

    /** Erneuert den Anker über die FIFO, wenn sich das lohnt. */
    private fun renewAnchorIfDue() {
        // The check runs on the caller's thread and the renewal runs in the FIFO. prepareDemoClock
        // reads the license again there, so a license replaced in the meantime is handled
        // correctly.
        if (anchorRenewalDue()) inFifo { prepareDemoClock() }
    }

    /** Fragt die Serverzeit an, höchstens einmal je Auffrischungsfrist des Tarifs. */
    private fun requestDemoTime(licenseKey: String, fingerprint: String): ActivationResult {
        // A key that has never been requested has no entry and defaults to 0, so the first request
        // is allowed.
        val nextAllowed = timeRefreshAfter[licenseKey] ?: 0L
        // Example: a next allowed tick of 30_500 at now 10_000 gives ceil(20.5) = 21 seconds. Any
        // value of 0 or less lets the request proceed.
        val retryAfterSeconds = ceil((nextAllowed - ticksNow()) / 1000.0).toLong()
        val tier = verifier.verify(licenseKey).payload?.tierCode
        if (retryAfterSeconds > 0L) {
            val prefix = if (tier == "plt") "Die Pilot-Zeit"
                else "Die Demo-Zeit"
            return ActivationResult(
                activated = false,
                error = "$prefix wurde nicht erneut beim Dienst geprüft. " +
                    "Eine neue Abfrage ist in $retryAfterSeconds Sekunden möglich."
            )
        }
        val attemptAt = ticksNow()
        // The window is set before the network call, so a second request during this attempt is
        // already refused. A tier that is not in TIME_LIMITED gets a window of 0 and can be
        // retried at once.
        timeRefreshAfter[licenseKey] =
            attemptAt + (TIME_LIMITED[tier]?.refreshMs ?: 0L)
        val result = requestServerActivation(licenseKey, fingerprint, requireServerTime = true)
        // Only when no answer arrived at all is the earlier window restored (or the entry
        // removed). A rejection from the service keeps the new window.
        if (result.noResponse) {
            // Ohne Antwort des Dienstes gilt wieder die vorherige Frist.
            if (nextAllowed > 0) {
                timeRefreshAfter[licenseKey] = nextAllowed
            } else {
                timeRefreshAfter.remove(licenseKey)
            }
            // Pauses background refreshes for BACKGROUND_BACKOFF_MS after an unanswered request;
            // foreground calls are not affected.
            backgroundBackoffUntil = ticksNow() + BACKGROUND_BACKOFF_MS
        }
        return result
    }

    /** Frischt die Uhr mit der Serverzeit auf; im Hintergrund nicht während des Backoffs. */
    private fun refreshDemoClock(background: Boolean = false): ActivationResult? {
        val checkedLicense = timedLicense() ?: return null
        // During the backoff a background run returns null, as it does without a timed license.
        // checkLicense then reports no refresh warning.
        if (background && ticksNow() < backgroundBackoffUntil) return null

        val result = requestDemoTime(checkedLicense.key, checkedLicense.fingerprint)
        val serverNow = result.serverNow
        // The clock is updated only with a confirmed activation that carries server time; without
        // one, the result is passed on unchanged.
        if (result.activated && serverNow != null) {
            checkedLicense.clock.ensure(
                checkedLicense.key,
                checkedLicense.fingerprint,
                checkedLicense.payload.issuedAt,
                serverNow,
            )
        }
        return result
    }

    /** Hintergrundläufe prüfen nur, wenn bei einem Anker eine Abfrage fällig ist. */
    private fun refreshDue(licenseKey: String): Boolean =
        (timeRefreshAfter[licenseKey] ?: 0L) <= ticksNow()

    /**
     * Nur ein vollständig gelesenes JSON-Objekt gilt als Antwortkörper;
     * alles andere ergibt `null`.
     */
    private fun parseBody(text: String?): Any? {
        if (text == null) return null
        return try {
            val tokener = JSONTokener(text)
            val body = tokener.nextValue()
            // nextClean returns 0 at the end of the input, so trailing text rejects the body.
            // Examples: "{} " is accepted, "{}x" gives null, and a valid array gives null because
            // it is not a JSONObject.
            if (tokener.nextClean() != 0.toChar()) null else body as? JSONObject
        } catch (_: Exception) {
            null
        }
    }

    private class ServiceReply(val response: TransportResponse, val body: Any?)

    private fun requestLicenseService(
        url: String,
        headers: Map<String, String>,
        body: JSONObject,
        timeoutMs: Long,
    ): ServiceReply {
        val response = transport.post(url, headers, body.toString(), timeoutMs)
        return ServiceReply(response, parseBody(response.bodyText))
    }

    /**
     * Serverseitige Aktivierung über `POST /api/public/activate`. Mit
     * [requireServerTime] wird die Serverzeit aus dem `date`-Header
     * übernommen, sofern die Antwort nicht aus einem Cache stammt und
     * rechtzeitig kam.
     */
    private fun requestServerActivation(
        licenseKey: String,
        fingerprint: String,
        requireServerTime: Boolean = false,
    ): ActivationResult {
        val startedTicks = ticksNow()
        return try {
            // A random nonce in the query plus the no-cache headers ask for a fresh response, so
            // that a cache does not supply an old Date header.
            val nonceQuery = if (requireServerTime) "?time_nonce=${randomHex()}" else ""
            val url = environment.licenseBaseUrl + "/api/public/activate" + nonceQuery
            val headers = mapOf(
                "Content-Type" to "application/json",
                "Cache-Control" to "no-cache, no-store",
            )
            val requestBody = JSONObject()
                .put("license_key", licenseKey)
                .put("hardware_fingerprint", fingerprint)
                .put("app_version", environment.appVersion)
            val reply = requestLicenseService(url, headers, requestBody, 10_000L)
            val response = reply.response
            val body = reply.body

            // Every unconfirmed answer becomes a failure whose text comes from the service body or
            // the fallback. A "zu_viele_anfragen" code additionally appends the retry-after
            // wording.
            if (!ActivationContract.istAktiviert(response.status, body)) {
                val serviceObj = body as? JSONObject
                val retryAfter =
                    if (serviceObj?.opt("code") == "zu_viele_anfragen") {
                        ActivationContract.retryAfterMessage(response.header("retry-after"))
                    } else {
                        ""
                    }
                ActivationResult(
                    activated = false,
                    error = "Die Aktivierung ist nicht bestätigt. " +
                        ActivationContract.serviceError(
                            body,
                            "Bitte versuche es mit Internetverbindung erneut oder wende dich an den Support.",
                        ) +
                        retryAfter,
                )
            } else if (!requireServerTime) {
                ActivationResult(true)
            } else {
                // Only checked when server time is required. A plain activation returns success
                // without looking at the Date header.
                val serverMillis = parseCanonicalHttpDate(response.header("date"))
                val roundTripMs = ticksNow() - startedTicks
                val ageHeader = response.header("age")?.trim()
                    ?.takeIf(String::isNotEmpty)
                // Counts as uncached only when the age header is missing or blank, or parses to
                // zero. Examples: "0" and "0.0" pass, while "5" or a non-numeric value are treated
                // as cached.
                val notCached = ageHeader == null || ageHeader.toDoubleOrNull() == 0.0
                // Server time is rejected when the date cannot be parsed, the response counts as
                // cached, or the round trip was negative or at least 10 seconds, the same as the
                // request timeout.
                if (serverMillis == null || !notCached || roundTripMs !in 0L..<10_000L) {
                    val tierCode = verifier.verify(licenseKey).payload?.tierCode
                    val timeDescription = if (tierCode == "plt") "Pilot-Zeit" else "Demo-Zeit"
                    ActivationResult(
                        activated = false,
                        error = "Der Dienst hat die Aktivierung bestätigt. " +
                            "Die $timeDescription ist nicht bestätigt: Aktuelle Serverzeit" +
                            " fehlt. ${if (tierCode == "plt") "Pilot" else "Demo"}" +
                            " kann nicht freigegeben werden.",
                    )
                } else {
                    ActivationResult(
                        activated = true,
                        serverNow = serverMillis + 1_000L + roundTripMs,
                    )
                }
            }
        } catch (error: TransportTimeoutException) {
            // noResponse is true only when the timeout happened before any response was received;
            // only then does requestDemoTime restore the window and start the backoff.
            ActivationResult(
                activated = false,
                error = "Die Aktivierung ist nicht bestätigt. Verbindungstimeout. " +
                    "Bitte prüfe deine Internetverbindung.",
                noResponse = !error.responseReceived,
            )
        } catch (error: Exception) {
            // Any other exception counts as no response, unless it is a TransportException that
            // reports a received response.
            ActivationResult(
                activated = false,
                error = "Die Aktivierung ist nicht bestätigt. " +
                    "Bitte prüfe deine Internetverbindung und versuche es erneut.",
                // Ein Fehler nach erhaltener Antwort gilt nicht als ausgebliebene Antwort.
                noResponse = !((error as? TransportException)?.responseReceived ?: false),
            )
        }
    }

    /** Prüft den sicheren Speicher sofort. */
    override fun checkSafeStorage(): JSONObject =
        JSONObject().put("available", probeStorage())

    override fun getState(): JSONObject {
        // The anchor renewal is queued in the FIFO before the state is read, so the state reflects
        // the renewed clock.
        renewAnchorIfDue()
        val state = validatedState()
        return JSONObject().put("state", redacted(state)).also { obj ->
            if (state.state == "missing") {
                // The deactivation message is shown only while no license is stored; after an
                // activation the field is already cleared.
                licenseDeactivationMessage?.let { obj.put("message", it) }
            }
        }
    }

    override fun activate(licenseKey: String): JSONObject = inFifo { activateInFifo(licenseKey) }

    private fun activateInFifo(licenseKey: String): JSONObject {
        // An explicit probe, so a storage that failed a few seconds ago is checked again instead
        // of being blocked by the cooling window.
        if (!probeStorage()) return failure(HostMessages.KEYSTORE_UNAVAILABLE.text)
        // Prepares the clock of the currently stored timed license, not of the new key, before the
        // network request.
        prepareDemoClock(true)
        // Removes every whitespace or invisible character anywhere in the key, not only at the
        // ends. Example: " AB CD" followed by a zero-width space becomes "ABCD".
        val trimmed = licenseKey.replace(INVISIBLE, "")
        if (trimmed.isEmpty()) return failure("Kein gültiger Lizenzschlüssel angegeben.")
        val result = verifier.verify(trimmed)
        if (!result.valid) {
            return failure(result.error ?: "Ungültiger Lizenzschlüssel.")
        }
        // verify returned valid, which this code relies on to mean a payload is present.
        val payload = result.payload!!
        val tierCode = payload.tierCode
        val issuedAt = payload.issuedAt
        val tierInfo = resolveTier(tierCode)

        val fingerprint = fingerprintProvider()
            ?: return failure(LicenseConstants.MSG_FINGERPRINT_UNAVAILABLE)

        // Zustand der bisherigen Lizenz, bevor sie überschrieben wird.
        val nowWall = wallNow()
        val existing = readStored()
        val existingKey = (existing?.opt("license_key") as? String)
            ?.takeIf { it.isNotEmpty() }
        // Evaluated before the new license is written, so the flag describes the replaced license.
        // Re-entering the same key never sets it.
        val demoExpiredBeforePurchase = existingKey != null && existingKey != trimmed &&
            validatedState().demoExpired
        // True only when a different existing key verifies as tier "plt"; this chooses the
        // pilot-replacement message later.
        val existingIsPilot = existingKey != null && existingKey != trimmed &&
            verifier.verify(existingKey).payload?.tierCode == "plt"
        val limit = TIME_LIMITED[tierCode]
        // Time-limited tiers go through the rate-limited server-time request. An attempt within
        // the refresh window fails with the retry seconds; all other tiers use a plain activation.
        val activation = if (limit != null) {
            requestDemoTime(trimmed, fingerprint)
        } else {
            requestServerActivation(trimmed, fingerprint, requireServerTime = false)
        }
        if (!activation.activated) {
            return failure(activation.error.orEmpty())
        }

        // Zeitbegrenzte Tarife brauchen die Serverzeit und dürfen weder vor
        // Beginn noch nach Ablauf aktiviert werden.
        if (limit != null) {
            // The non-null assertion relies on a valid key carrying an issued-at value that
            // Rl1Dates can parse.
            val activatedAt = Rl1Dates.parseIssuedAt(issuedAt)!!
            val serverNow = activation.serverNow
                ?: return failure(HostMessages.PILOT_UNCONFIRMED.text)
            // A pilot is refused if either the local clock or the server time is before the issue
            // time, so changing only one of the two clocks does not pass the check.
            if (tierCode == "plt" && (nowWall < activatedAt || serverNow < activatedAt)) {
                // Splits on hyphens and reverses the parts, turning a year-month-day string into
                // day.month.year for the message.
                val activationDate = issuedAt.split("-").reversed().joinToString(".")
                return failure("Der Pilotzeitraum beginnt am $activationDate.")
            }
            // Expiry is checked against both server time and local wall time, and either one being
            // expired refuses the activation. Non-pilot tiers return the code "demo_expired"
            // instead of a sentence.
            if (checkDemoExpiry(issuedAt, serverNow, limit.durationMs).expired ||
                checkDemoExpiry(issuedAt, nowWall, limit.durationMs).expired
            ) {
                val expiredMessage = if (tierCode == "plt") {
                    "Der Pilotzeitraum ist zu Ende gegangen."
                } else {
                    "demo_expired"
                }
                return failure(expiredMessage)
            }
            // The tier's clock is anchored with the confirmed server time before the license is
            // written.
            clocks.getValue(tierCode).ensure(trimmed, fingerprint, issuedAt, serverNow)
        }

        // activated_at is the local wall time read before the network request, not the server
        // time.
        val data = JSONObject()
            .put("state", "valid")
            .put("license_key", trimmed)
            .put("key_id", payload.keyId)
            .put("activated_at", nowWall)
            .put("issued_at", issuedAt)
            .put("hardware_fingerprint", fingerprint)
            .put("tier", tierInfo.tier)
            .put("features", JSONArray(tierInfo.features))
        // A failed write happens after the server has already confirmed; the returned failure says
        // so. licenseDeactivationMessage is not cleared in this case.
        try {
            storage.writeLicense(data)
        } catch (_: Exception) {
            return failure(
                "Der Dienst hat die Aktivierung bestätigt. Die lokale Aktivierung konnte nicht gespeichert werden. " +
                    "Bitte erneut aktivieren oder den Support kontaktieren."
            )
        }
        // Cleared so that getState no longer shows the message from an earlier deactivation.
        licenseDeactivationMessage = null

        val nextState = validatedState()
        // Pilot days use the same reordering into day.month.year as the start-date message.
        val pilotDay = nextState.pilotLastDay?.split("-")?.reversed()?.joinToString(".")
        // The first matching branch wins: a new pilot, then a pilot replaced by "bch", then any
        // replaced pilot, then any other replaced key. Reactivating the same key produces no
        // message.
        val message = when {
            nextState.valid && tierCode == "plt" ->
                "Pilotlizenz aktiviert. " +
                    "Dein Pilotzeitraum läuft bis einschließlich $pilotDay."
            nextState.valid && existingIsPilot && tierCode == "bch" ->
                "Die neue Lizenz ist aktiviert. Home zeigt nur das eigene Profil; " +
                    "die übrigen Profile und Trainingsdaten bleiben gespeichert."
            nextState.valid && existingIsPilot ->
                "Die neue Lizenz ist aktiviert. Die Pilotlizenz ist damit ersetzt; " +
                    "deine Profile und Trainingsdaten bleiben unverändert."
            nextState.valid && existingKey != null && existingKey != trimmed -> {
                val carriedOver = if (demoExpiredBeforePurchase) {
                    "Der Geräteplatz der abgelaufenen Demo wurde auf dem Server nicht freigegeben."
                } else {
                    "Der Geräteplatz der bisherigen Lizenz wurde auf dem Server nicht freigegeben. " +
                        "Wenn du sie auf einem anderen Gerät nutzen möchtest, wende dich an den Support."
                }
                "Die neue Lizenz ist aktiviert. $carriedOver"
            }
            else -> null
        }
        val notice = message?.let {
            JSONObject().put("id", randomUuid()).put("message", it)
        }
        val interfaceNotice = notice
        if (interfaceNotice != null) {
            // The notice is also left for enforce, so the published state carries it once more,
            // unless enforce drops it because that state is invalid.
            synchronized(publishLock) { pendingNotice = interfaceNotice }
        }
        val serviceState = redacted(nextState)
        if (interfaceNotice != null) {
            serviceState.put("activation_notice", interfaceNotice)
        }
        return JSONObject()
            .put("success", nextState.valid)
            .put("state", serviceState)
            .also { result ->
                message?.let { result.put("message", it) }
                // The server confirmed but the stored license does not validate locally. success
                // is false and the error explains this, using pilot wording for "plt".
                if (!nextState.valid) {
                    val prefix = if (tierCode == "plt") {
                        "Der Pilot konnte lokal nicht freigegeben werden. "
                    } else {
                        "Die Demo konnte lokal nicht freigegeben werden. "
                    }
                    result.put(
                        "error",
                        "Der Dienst hat die Aktivierung bestätigt. " +
                            prefix + (nextState.error ?: "Bitte Lizenzstatus prüfen."),
                    )
                }
            }
    }

    // For a current time-limited license the call is marked as a demo check, so overlapping
    // validate calls share one queued check.
    override fun validate(): JSONObject = inFifo(demoCheck = isTimeLimitedNow()) { checkLicense() }

    private fun checkLicense(background: Boolean = false): JSONObject {
        // Runs on the FIFO thread. The clock is prepared first and then refreshed with server
        // time, and only after that is the state evaluated.
        prepareDemoClock(true)
        val refresh = refreshDemoClock(background)
        val nextState = validatedState()
        val originalWarning =
            if (refresh != null && !refresh.activated) refresh.error else null

        return if (nextState.valid) {
            JSONObject().put("success", true)
                .put("state", redacted(nextState))
                .also { result ->
                    originalWarning?.let { result.put("warning", it) }
                }
        } else {
            // An invalid state reports the refresh error first, because it is usually the cause,
            // then the domain error, then a generic message.
            failure(originalWarning ?: nextState.error ?: "Keine gültige Lizenz vorhanden.")
        }
    }

    override fun deactivate(): JSONObject = inFifo { deactivateInFifo() }

    private fun deactivateInFifo(): JSONObject {
        // Deactivation also needs the storage, because clearLicense is called after the server
        // confirms.
        if (!probeStorage()) return failure(HostMessages.KEYSTORE_UNAVAILABLE.text)
        prepareDemoClock(true)
        val state = validatedState()
        fun unconfirmedResult(error: String): JSONObject =
            JSONObject()
                .put("success", false)
                .put("serverDeactivated", false)
                .put("error", error)

        // When the domain refuses, no request is sent and nothing local changes, so
        // serverDeactivated is false.
        if (!domain.canDeactivate(state)) {
            return unconfirmedResult(
                "Die gespeicherte Gerätebindung konnte nicht geprüft werden. " +
                    "Die Freigabe des Geräteplatzes ist nicht bestätigt. " +
                    "Es wurden keine lokalen Lizenzdaten geändert. " +
                    "Bitte prüfe den Lizenzstatus oder wende dich an den Support."
            )
        }

        val code: String? = try {
            val url = environment.licenseBaseUrl + "/api/public/deactivate"
            val headers = mapOf("Content-Type" to "application/json")
            val requestBody = JSONObject()
                .put("license_key", state.licenseKey)
                .put("hardware_fingerprint", state.hardwareFingerprint)
            val reply = requestLicenseService(url, headers, requestBody, 5_000L)
            val body = reply.body
            val response = reply.response
            if (!ActivationContract.istAbgemeldet(response.status, body)) {
                // A service code is used only when the body explicitly reports both "deactivated"
                // and "abgemeldet" as false; otherwise code stays null and the generic message is
                // used.
                val code = (body as? JSONObject)
                    ?.takeIf { it.opt("deactivated") == false && it.opt("abgemeldet") == false }
                    ?.opt("code")
                // Status 409 with "gesperrt" and status 429 with "freigabegrenze" tell the user to
                // contact support. Status 429 with "zu_viele_anfragen" adds the retry time
                // instead.
                val message = if (
                    (response.status == 409 && code == "gesperrt") ||
                    (response.status == 429 && code == "freigabegrenze")
                ) {
                    ActivationContract.serviceError(
                        body,
                        if (code == "gesperrt") {
                            "Der Geräteplatz ist gesperrt."
                        } else {
                            "Die Obergrenze der Selbstfreigaben ist erreicht."
                        },
                    ) + " Die lokale Aktivierung bleibt erhalten. " +
                        "Bitte wende dich an support@vendor.example."
                } else if (response.status == 429 && code == "zu_viele_anfragen") {
                    ActivationContract.serviceError(body, "Zu viele Versuche.") +
                        ActivationContract.retryAfterMessage(response.header("retry-after")) +
                        " Die Freigabe ist nicht bestätigt. Die lokale Aktivierung bleibt erhalten."
                } else {
                    "Die Freigabe des Geräteplatzes ist nicht bestätigt. Die lokale Aktivierung bleibt erhalten. " +
                        "Bitte versuche es mit Internetverbindung erneut oder wende dich an den Support."
                }
                return unconfirmedResult(message)
            }
            // On success the optional code is read from the body. A non-string or missing code
            // counts as a normal release.
            obj(body).opt("code") as? String
        } catch (_: Exception) {
            return unconfirmedResult(
                "Die Freigabe des Geräteplatzes ist nicht bestätigt. Die lokale Aktivierung bleibt erhalten. " +
                    "Bitte versuche es mit Internetverbindung erneut oder wende dich an den Support."
            )
        }
        // `kein_platz`: der Server kannte dieses Gerät nicht (mehr).
        val machineNotOnServer = code == "kein_platz"
        val prefix = if (machineNotOnServer) {
            "Dieses Gerät belegt auf dem Server keinen Geräteplatz. "
        } else {
            "Der bisherige Geräteplatz wurde auf dem Server freigegeben. "
        }
        // The server has already released the slot at this point, so a local failure is reported
        // with serverDeactivated true and success false.
        try {
            storage.clearLicense()
        } catch (_: Exception) {
            return JSONObject()
                .put("success", false)
                .put("serverDeactivated", true)
                .put(
                    "error",
                    prefix +
                        "Die lokale Aktivierung konnte nicht entfernt werden. " +
                        "Bitte versuche die Deaktivierung erneut oder wende dich an den Support.",
                )
        }
        val message = if (machineNotOnServer) {
            "Dieses Gerät war auf dem Server nicht (mehr) angemeldet. Die Aktivierung auf diesem Gerät wurde entfernt."
        } else {
            "Der Geräteplatz ist freigegeben. Die Lizenz lässt sich jetzt auf einem anderen Gerät aktivieren."
        }
        // Kept for getState, which shows it while the state is "missing".
        licenseDeactivationMessage = message
        return JSONObject()
            .put("success", true)
            .put("serverDeactivated", true)
            .put("message", message)
    }

    private fun obj(body: Any?): JSONObject = body as JSONObject

    override fun demoStatus(): JSONObject {
        // Renewal comes first so the remaining days come from the renewed clock; missing remaining
        // days are reported as 0.
        renewAnchorIfDue()
        val state = validatedState()
        return JSONObject()
            .put("is_demo", state.isDemo)
            .put("expired", state.demoExpired)
            .put("remaining_days", state.demoRemainingDays ?: 0)
    }

    override fun getTier(): JSONObject {
        renewAnchorIfDue()
        val state = validatedState()
        // An invalid license that is not read-only gets only tier null, no features and the demo
        // flag. A read-only state still reports its tier and features.
        if (!state.valid && !state.readOnly) {
            return JSONObject()
                .put("tier", JSONObject.NULL)
                .put("features", JSONArray())
                .put("demo_expired", state.demoExpired)
        }
        return JSONObject()
            .put("tier", state.tier ?: JSONObject.NULL)
            .put("features", JSONArray(licenseFeatures(state)))
            .put("read_only", state.readOnly)
            .put("is_pilot", state.isPilot)
            .also { tier ->
                state.pilotRemainingDays?.let { tier.put("pilot_remaining_days", it) }
                state.pilotLastDay?.let { tier.put("pilot_last_day", it) }
                state.pilotEnd?.let { tier.put("pilot_end", it) }
                // is_demo depends only on the tier string being "demo", independent of isDemo.
                tier.put("is_demo", state.tier == "demo")
                state.demoRemainingDays?.let { tier.put("demo_remaining_days", it) }
            }
    }

    override fun partnerGetCode(): JSONObject =
        failure("Der Vorteilslink ist bis zur Umstellung des Partnerdienstes nicht verfügbar.")

    /** Lizenz- und Update-Kanäle sind immer erlaubt; sonst entscheidet die Domäne. */
    override fun authorize(channel: String, profileIds: List<String>): AccessDecision {
        // These channels are allowed for writing without looking at the license and without
        // renewing the anchor, so license and update actions stay possible while no license is
        // valid.
        if (channel.startsWith("license-") ||
            channel == "install-update"
        ) {
            return AccessDecision.Allowed(readOnly = false)
        }
        renewAnchorIfDue()
        return domain.authorize(validatedState(), channel, profileIds)
    }

    /** Prüft den Speicher, bereitet die Uhr vor und startet den Hintergrundtakt. */
    override fun prepare() {
        if (closed) return
        // A second call, including one that arrives during the first, returns at once.
        if (!started.compareAndSet(false, true)) return
        probeStorage()
        try {
            // Waits for the clock preparation on the FIFO. A failure is swallowed, so the
            // scheduler still starts.
            inFifo { prepareDemoClock() }
        } catch (_: Exception) {
            // Ein Fehler beim Vorbereiten verhindert den Start nicht.
        }
        // Created under queueLock and only if not closed, so a close racing with prepare either
        // sees the scheduler and stops it, or prevents it from being created.
        synchronized(queueLock) {
            if (!closed) {
                val created = schedulerFactory()
                // First tick immediately, then one second after each tick ends, so a slow tick
                // never overlaps the next.
                created.scheduleWithFixedDelay(::backgroundTick, 0, 1, TimeUnit.SECONDS)
                scheduler = created
            }
        }
    }

    // Idempotent: only the first call does work. Tasks already queued still run after shutdown,
    // but enqueue refuses new ones because closed is set.
    override fun close() {
        val activeScheduler: ScheduledExecutorService?
        synchronized(queueLock) {
            if (closed) return
            closed = true
            fifo.shutdown()
            activeScheduler = scheduler
            scheduler = null
        }
        // Stopped outside the lock; shutdownNow also interrupts a running tick.
        activeScheduler?.shutdownNow()
    }

    internal fun backgroundTick() {
        // Ticks still in flight after close stop here; a later enqueue would throw and be handled
        // below.
        if (closed) return
        try {
            val checkedLicense = timedLicense() ?: return
            val fresh = checkedLicense.clock.isFresh(
                checkedLicense.key,
                checkedLicense.fingerprint,
            )
            // A refresh is due only when the key's window has passed and the background backoff is
            // over.
            val refresh = refreshDue(checkedLicense.key) && ticksNow() >= backgroundBackoffUntil
            // Nothing is queued while the clock is fresh and no refresh is due.
            if (fresh && !refresh) return
            // höchstens eine Hintergrundprüfung steht gleichzeitig an
            if (!backgroundPending.compareAndSet(false, true)) return
            try {
                // Queued as a non-demo operation, so it never merges into a user's validate call,
                // and the tick does not wait for the result.
                enqueue(demoCheck = false) {
                    try {
                        checkLicense(true)
                    } finally {
                        backgroundPending.set(false)
                    }
                }
                // Counted only after a successful enqueue; the counter only ever increases.
                backgroundJobsEnqueued.incrementAndGet()
            } catch (_: Exception) {
                // der Dienst wurde beendet: nichts mehr einreihen
                backgroundPending.set(false)
            }
        } catch (_: Exception) {
            // Fehler dürfen den periodischen Auftrag nicht beenden.
        }
    }

    /** Wartet, bis alle vorher eingereihten Operationen abgeschlossen sind. */
    internal fun awaitIdle() {
        // An empty task behind everything queued earlier; returning means those tasks have
        // finished. Calling it from the FIFO thread would wait on itself.
        inFifo { }
    }

    /**
     * Liefert eine Zustandsänderung, wenn sich der veröffentlichte Zustand
     * geändert hat oder ein Aktivierungshinweis aussteht, sonst `null`.
     */
    override fun enforce(): StateChange? {
        // The state is evaluated under publishLock, so concurrent enforce and unpublish calls see
        // a consistent lastPublished and issued.
        synchronized(publishLock) {
            val state = validatedState()
            // Während einer offenen Reservierung wird nichts veröffentlicht.
            if (state.reservationPending == true) return null
            // Despite its name, change is the valid flag of the current state.
            val change = state.valid
            val previous = lastPublished
            val signature = listOf(
                state.state, state.tier, state.error, state.pilotRemainingDays,
            )
            val notice = if (change) pendingNotice else null
            pendingNotice = null
            // Returns no change when the signature list (state, tier, error, pilot days) equals
            // the last one and no notice is attached. The first call always publishes.
            val created = if (previous != null && previous.signature == signature && notice == null) {
                null
            } else {
                val serviceState = redacted(state)
                if (notice != null) serviceState.put("activation_notice", notice)
                // disabled is true only when the last published state was valid, the new one is
                // not, and it is either not read-only or a demo.
                val disabled =
                    previous?.takeIf { it.valid && !change && (!state.readOnly || state.isDemo) } != null
                StateChange(serviceState, disabled)
            }
            // Also set to null when nothing is returned, so unpublish cannot undo an older change
            // after a later call.
            issued = created?.let { Issued(it, previous, notice) }
            // Updated even when nothing was published, so repeated identical states stay silent.
            lastPublished = Published(change, signature)
            return created
        }
    }

    override fun unpublish(change: StateChange) {
        synchronized(publishLock) {
            // Returns if nothing was issued since the last enforce or unpublish.
            val current = issued ?: return
            // Nur die zuletzt ausgegebene Änderung lässt sich zurücknehmen.
            if (current.change !== change) return
            // Clearing makes the rollback one-shot. The next enforce compares against the restored
            // previous state and can publish the same change again.
            issued = null
            lastPublished = current.previous
            // The notice is put back only if no newer one has arrived in the meantime; the newer
            // one takes precedence.
            if (current.notice != null && pendingNotice == null) {
                pendingNotice = current.notice
            }
        }
    }

    // Result of a server request. serverNow is set only for a confirmed activation with accepted
    // server time, and noResponse marks failures without any answer.
    private class ActivationResult(
        val activated: Boolean,
        val serverNow: Long? = null,
        val error: String? = null,
        val noResponse: Boolean = false,
    )

    // valid is stored alongside the signature because enforce uses it to decide whether a state
    // counts as disabled.
    private class Published(val valid: Boolean, val signature: List<Any?>)

    // previous may be null for the first published state; unpublish then restores "nothing
    // published", so the next enforce publishes again.
    private class Issued(val change: StateChange, val previous: Published?, val notice: JSONObject?)

    // demoCheck decides whether a later demo check may reuse future.
    private class Entry(val demoCheck: Boolean, val future: FutureTask<Any?>)

    private companion object {
        /** Pause der Hintergrundprüfung, nachdem der Dienst nicht geantwortet hat. */
        const val BACKGROUND_BACKOFF_MS = 60_000L

        /** Mindestabstand zwischen zwei Prüfungen eines nicht verfügbaren Speichers. */
        const val REPROBE_MS = 5_000L

        /**
         * Passed as freshMarginMs to the clock before activate, validate and deactivate.
         */
        const val REQUEST_COVER_MS = 15_000L
        /**
         * A sentinel that cannot be a real last probe. The cooling check compares against it
         * before subtracting.
         */
        const val NEVER_PROBED = Long.MIN_VALUE
        const val MSG_CLOSED = "Der Lizenzdienst ist beendet."

        /** Leer- und unsichtbare Zeichen, die aus eingegebenen Schlüsseln entfernt werden. */
        val INVISIBLE =
            Regex("[\\t\\n\\u000B\\f\\r \\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF\\u200B-\\u200D]")

        /** Zufälliger Hexwert aus [bytes] sicheren Zufallsbytes. */
        fun secureHex(bytes: Int): String {
            val raw = ByteArray(bytes)
            SecureRandom().nextBytes(raw)
            // Two lowercase hex characters per byte, so the default 16 bytes give a 32-character
            // value.
            return raw.joinToString(separator = "") { "%02x".format(it) }
        }
    }
}
