/*
 * Runs periodic update checks, decides when a ready update may be offered as a dialog, and tracks
 * the package-installer sessions that an install creates. One lock guards the mutable state.
 * Checks and installs run on `executor`; session reconciliation, abandoning sessions and saving
 * foreign session IDs run on `sessionExecutor`. An install goes reserveInstall, then
 * startReserved, then runInstall, whose finally block always schedules reconcile(clearReservation
 * = true). reconcile lists the live sessions, abandons stray ones and sets `known`.
 * applyPendingEnd then turns a requested cancel or timeout into an outcome, which poll hands out
 * once.
 */
package de.rallarix.gedaechtnistraining.update

import android.content.Context
import android.os.SystemClock
import de.rallarix.gedaechtnistraining.host.HostEnvironment
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Steuert Update-Prüfung, Dialog-Freigabe und die Installations-Sessions
 * des Paket-Installers.
 */
class UpdateController internal constructor(
    private val service: UpdateService,
    private val installer: UpdateInstaller,
    private val autoCheck: Boolean,
    private val installedVersionName: String,
    private val clock: () -> Long,
    private val executor: Executor,
    private val sessionExecutor: Executor = Executor { it.run() },
    private val intervalMs: Long = CHECK_INTERVAL_MS,
    private val foreignStore: ForeignSessionStore = ForeignSessionStore.None,
) {
    /** Installierte App-Version für die Header-Anzeige. */
    val installedDisplayVersion: String
        get() = UpdateTexts.displayVersion(installedVersionName)

    // Guards every var below; `cancelRequested` and `lastCheck` are volatile because they are also
    // read without it.
    private val lock = Any()
    private var checking = false
    // Starts at 0, so with a non-negative clock the first eligible tick starts a check at once.
    private var nextCheckAt = 0L

    // Set by a Ready check result; cleared by a rejected check, NoUpdate, MajorUpdate, timeout,
    // success, failure or failed reverification.
    private var ready: ReadyUpdate? = null
    // Set once poll has handed out the dialog, so the same update is not offered twice.
    private var dialogShown = false
    // Suppresses the dialog until requestDialog, a CANDIDATE_CHANGED reservation or a check with a
    // different versionCode re-arms it.
    private var dismissed = false
    private var verificationFailedPending = false
    private var majorPending: String? = null
    private var reserved = false
    // Read with clock(); tick compares it against INSTALL_TIMEOUT_MS.
    private var reservedAt = 0L
    // Read outside the lock by runInstall and by the installer's isCancelled callback.
    @Volatile private var cancelRequested = false
    // The first requested end wins; it is applied only once nothing is reserved and `known` is
    // NONE.
    private var pendingEnd: EndKind? = null
    private val outcomes = ArrayList<InstallOutcome>()
    // Makes each major version produce the announcement event at most once per controller.
    private val majorAnnounced = HashSet<String>()

    // Starts UNKNOWN, so isInstalling is true and tick starts no check until a session listing has
    // succeeded.
    private var known: Known = Known.UNKNOWN
    // Counts failed listings while UNKNOWN; at UNKNOWN_LIMIT, phase reports STUCK.
    private var unknownFailures = 0
    private var unknownAcknowledged = false
    private val handedOver = HashSet<Int>()     // an den Installer übergebene Sessions
    private val ownSeen = HashSet<Int>()        // jemals als eigen erkannte Sessions
    private val foreign = HashSet<Int>()        // Sessions fremder Installer
    // While an ID is in here, every reconcile abandons it again until the counter reaches
    // CLEANUP_ATTEMPTS.
    private val cleanup = HashMap<Int, Int>()   // Session-ID → bisherige Abräumversuche
    // Marks a foreign set not yet saved; it stays set after a failed save so the save is retried.
    private var foreignDirty = false
    private var foreignLoaded = false
    // Time of the last save attempt, used to space idle retries by FOREIGN_RETRY_MS.
    private var foreignLastAttempt: Long? = null
    private var foreignRetryQueued = false

    /** Jüngstes Prüfergebnis. */
    @Volatile var lastCheck: CheckOutcome? = null
        private set

    /** Wahr, solange reserviert ist, eine Session läuft oder ihr Zustand unbekannt ist. */
    val isInstalling: Boolean
        get() = synchronized(lock) { reserved || sessionsLocked() }

    /** Keine Reservierung mehr, aber eine Session ist noch aktiv. */
    val isWaitingForInstaller: Boolean
        get() = synchronized(lock) { !reserved && known == Known.LIVE }

    // Checks run in order, so a reservation shows PREPARING even while a session is live. An
    // acknowledged UNKNOWN counts as NONE.
    fun phase(): InstallPhase = synchronized(lock) {
        when {
            reserved -> InstallPhase.PREPARING
            known == Known.LIVE -> InstallPhase.SESSION
            known == Known.UNKNOWN && !unknownAcknowledged ->
                if (unknownFailures >= UNKNOWN_LIMIT) InstallPhase.STUCK else InstallPhase.CHECKING
            else -> InstallPhase.NONE
        }
    }

    /** Quittiert einen festgefahrenen UNKNOWN-Zustand. */
    fun acknowledgeUnknown() {
        synchronized(lock) {
            // Acknowledging only works once stuck; a later successful reconcile clears the flag
            // again.
            if (known == Known.UNKNOWN && unknownFailures >= UNKNOWN_LIMIT) unknownAcknowledged = true
        }
    }

    // Must be called with `lock` held.
    private fun sessionsLocked(): Boolean = known == Known.LIVE || (known == Known.UNKNOWN && !unknownAcknowledged)
    // A changed APK hash under the same versionCode also counts as a different candidate.
    private fun identity(update: ReadyUpdate): Pair<Long, String> = update.manifest.versionCode to update.manifest.sha256

    // With the default synchronous `sessionExecutor`, this reconcile runs inside the constructor.
    init {
        // Beim Start vorhandene Sessions abgleichen.
        requestReconcile()
    }

    /** Reconcile-Anforderungen koalieren. */
    private var reconcileQueued = false
    private fun requestReconcile() {
        // Only one reconcile is queued at a time; further requests are dropped until it starts.
        synchronized(lock) { if (reconcileQueued) return; reconcileQueued = true }
        // The flag is cleared before reconcile runs, so a request made during a running reconcile
        // queues a new one.
        sessionExecutor.execute { synchronized(lock) { reconcileQueued = false }; reconcile() }
    }

    private fun abandonQuietly(id: Int) {
        // A SecurityException is taken to mean another installer owns the session. Other errors
        // are ignored; the session shows up again in the next listing.
        try { installer.abandon(id) }
        catch (_: SecurityException) { markForeign(id) }
        catch (_: Exception) {}
    }
    // Returns false for IDs not in quarantine. Otherwise it counts the attempt: counters 0 to 9
    // become 1 to 10 and return true, and at 10 the ID is dropped and false is returned.
    private fun cleanupAttempt(id: Int): Boolean = synchronized(lock) {
        val previous = cleanup[id] ?: return@synchronized false
        if (previous >= CLEANUP_ATTEMPTS) { cleanup.remove(id); false } else { cleanup[id] = previous + 1; true }
    }
    private fun markForeign(id: Int) {
        val changed = synchronized(lock) {
            // IDs once seen as our own are never marked foreign; a save is started only when the
            // set actually grew.
            if (id in ownSeen) false else foreign.add(id).also { if (it) foreignDirty = true }
        }
        if (changed) persistForeignIfDirty()
    }

    /** Speichert einen Schnappschuss der Fremd-Sessions; bei Fehler bleibt er als offen markiert. */
    private fun persistForeignIfDirty() {
        // A copy is taken under the lock so the store is written outside it. Clearing the flag
        // first means a change made during the save marks it dirty again.
        val snapshot = synchronized(lock) {
            if (!foreignDirty) return
            foreignDirty = false
            foreignLastAttempt = clock()
            HashSet(foreign)
        }
        try { foreignStore.save(snapshot) }
        catch (_: Exception) { synchronized(lock) { foreignDirty = true } }
    }

    private fun loadForeignOnce() {
        if (synchronized(lock) { foreignLoaded }) return
        // The store is read outside the lock; a read error counts as an empty set and is not
        // retried.
        val loaded = try { foreignStore.load() } catch (_: Exception) { emptySet() }
        synchronized(lock) {
            // Rechecked under the lock so a concurrent caller does not merge the same load twice.
            if (!foreignLoaded) {
                foreign.addAll(loaded.filterNot { it in ownSeen })
                foreignLoaded = true
            }
        }
    }

    private fun listSessions(): List<InstallSession>? {
        loadForeignOnce(); persistForeignIfDirty()
        // Null means the installer could not be queried; reconcile treats that as an unknown
        // state.
        val sessions = try { installer.sessions() } catch (_: Exception) { null } ?: return null
        if (synchronized(lock) { foreign.isEmpty() }) return sessions
        val ids = sessions.map { it.id }.toSet()
        var shrunk = false
        val filtered = synchronized(lock) {
            // Example: foreign {5, 7} and live IDs [3, 5] leave foreign {5} and return only
            // session 3.
            shrunk = foreign.retainAll(ids)     // nicht mehr vorhandene Fremd-Sessions vergessen
            if (shrunk) foreignDirty = true
            sessions.filterNot { it.id in foreign }
        }
        if (shrunk) persistForeignIfDirty()
        return filtered
    }

    private fun reconcile(clearReservation: Boolean = false, abandonAll: Boolean = false) {
        // Snapshots are taken before listing. A session handed over during the listing is then in
        // `handedOverNow` only, so it is neither abandoned nor dropped from `handedOver`.
        val snapshotHandedOver = synchronized(lock) { HashSet(handedOver) }
        val snapshotCleanup = synchronized(lock) { cleanup.keys.toHashSet() }
        val live = listSessions()
        if (live == null) {
            synchronized(lock) {
                if (known == Known.UNKNOWN) unknownFailures++
                if (clearReservation) {
                    // The reservation is released, but unless sessions were known to be live the
                    // state falls back to UNKNOWN. Checks stay blocked until a listing succeeds.
                    if (known != Known.LIVE) { known = Known.UNKNOWN; unknownFailures++ }
                    reserved = false
                }
            }
            applyPendingEnd(); return
        }
        var sessions: List<InstallSession> = live
        val (pending, reservedNow, handedOverNow) = synchronized(lock) {
            // `reservedNow` is false on the final reconcile of an install, so uncommitted sessions
            // not handed over become abandonable.
            Triple(pendingEnd != null, reserved && !clearReservation, HashSet(handedOver))
        }
        var abandonedAny = false
        for (session in sessions) {
            val recorded = session.id in snapshotCleanup && cleanupAttempt(session.id)
            // Because && binds tighter than ||, the last clause applies only to a session that is
            // uncommitted, never handed over, and not covered by a live reservation.
            if (abandonAll || pending || recorded || !session.committed &&
                session.id !in snapshotHandedOver && session.id !in handedOverNow && !reservedNow
            ) { abandonQuietly(session.id); abandonedAny = true }
        }
        // Lists again after abandoning so `known` reflects what is really gone; if this listing
        // fails, the first list is kept.
        if (abandonedAny) listSessions()?.let { sessions = it }
        synchronized(lock) {
            known = if (sessions.isEmpty()) Known.NONE else Known.LIVE
            // Verschwundene Sessions aus Quarantäne und Übergaben entfernen.
            cleanup.keys.removeAll { id -> id in snapshotCleanup && sessions.none { it.id == id } }
            // Handed-over IDs are forgotten once gone or committed, but not while a reservation
            // may still need them.
            if (!reservedNow) handedOver.removeAll { id ->
                id in snapshotHandedOver && (sessions.none { it.id == id } || sessions.any { it.id == id && it.committed })
            }
            // Any successful listing resets the stuck counter and its acknowledgement.
            unknownFailures = 0; unknownAcknowledged = false
            if (clearReservation) reserved = false
        }
        applyPendingEnd()
    }

    // Called periodically. It schedules reconciliation while anything may be installing, enforces
    // the install timeout, retries saving foreign IDs when idle, and may start an automatic check.
    fun tick() {
        var needReconcile = false; var timeout = false; var idleSync = false
        synchronized(lock) {
            val lastAttempt = foreignLastAttempt
            needReconcile = reserved || known != Known.NONE
            idleSync = !needReconcile && foreignDirty && !foreignRetryQueued &&
                (lastAttempt == null || clock() - lastAttempt >= FOREIGN_RETRY_MS)
            if (idleSync) foreignRetryQueued = true
            // Example: reserved at 1,000 ms, the timeout fires on a tick after 901,000 ms. An
            // earlier cancel or launch failure keeps its own end kind.
            if (reserved && !cancelRequested && clock() - reservedAt > INSTALL_TIMEOUT_MS) {
                cancelRequested = true; if (pendingEnd == null) pendingEnd = EndKind.TIMEOUT; timeout = true
            }
        }
        // Nach Ablauf der Installationsfrist werden alle Sessions abgeräumt.
        if (timeout) sessionExecutor.execute { reconcile(abandonAll = true) }
        else if (needReconcile) requestReconcile()
        // Fehlgeschlagenes Speichern der Fremd-Sessions im Leerlauf erneut versuchen.
        if (idleSync) sessionExecutor.execute {
            try { persistForeignIfDirty() } finally { synchronized(lock) { foreignRetryQueued = false } }
        }
        applyPendingEnd()
        if (!autoCheck) return
        synchronized(lock) {
            // No check starts while one is running, a reservation holds or sessions exist or are
            // unknown.
            if (checking || reserved || known != Known.NONE) return
            val now = clock(); if (now < nextCheckAt) return
            // The next time is set before the check runs, so a failed check also waits a full
            // interval (43,200,000 ms by default).
            nextCheckAt = now + intervalMs; checking = true
        }
        executor.execute { runCheck() }
    }

    private fun applyPendingEnd() {
        var completion = false
        synchronized(lock) {
            // A cancel made while a session is still live is delivered only after reconcile has
            // seen it disappear.
            val end = pendingEnd; if (end == null || reserved || known != Known.NONE) return
            pendingEnd = null; dialogShown = false; dismissed = true
            // Nur ein Ablauf verwirft das geladene Update.
            when (end) {
                // LAUNCH_FAILED adds no outcome; all three kinds close the dialog.
                EndKind.CANCELLED -> outcomes.add(InstallOutcome.Aborted)
                EndKind.TIMEOUT -> { ready = null; outcomes += InstallOutcome.Failed("timeout"); completion = true }
                EndKind.LAUNCH_FAILED -> {}
            }
        }
        if (completion) try { service.clear() } catch (_: Exception) {}
    }

    private fun runCheck() {
        // Exceptions become a NetworkError, which only updates `lastCheck`.
        val result = try { service.check() } catch (_: Exception) { CheckOutcome.NetworkError("unexpected") }
        var clearService = false
        var staged: String? = null
        synchronized(lock) {
            checking = false; lastCheck = result
            // During an install, results only update `lastCheck` and the major announcement; the
            // loaded update stays untouched.
            val installing = reserved || known != Known.NONE
            when (result) {
                is CheckOutcome.Ready -> if (!installing) {
                    // The same versionCode keeps a dismissed dialog closed; a new one re-arms it.
                    if (ready?.manifest?.versionCode != result.update.manifest.versionCode) {
                        dialogShown = false; dismissed = false
                    }
                    ready = result.update
                    staged = result.update.apk.name
                }
                is CheckOutcome.VerificationFailed, is CheckOutcome.ManifestRejected ->
                    if (!installing) { ready = null; verificationFailedPending = true; clearService = true }
                is CheckOutcome.NoUpdate ->
                    if (!installing) { ready = null; dialogShown = false; dismissed = false; clearService = true }
                is CheckOutcome.MajorUpdate -> {
                    if (majorAnnounced.add(result.version)) majorPending = result.version
                    if (!installing) { ready = null; dismissed = false; dialogShown = false; clearService = true }
                }
                is CheckOutcome.NetworkError -> {}
            }
        }
        if (clearService) try { service.clear() } catch (_: Exception) {}
        // Runs after the lock is released, and only when a Ready result was accepted.
        staged?.let { keep -> try { service.retainOnly(keep) } catch (_: Exception) {} }
    }

    /** Liefert anstehende Ereignisse jeweils einmal und leert die Ergebnisliste. */
    fun poll(canShowDialog: Boolean, canSendEvents: Boolean): UpdateEvents = synchronized(lock) {
        // The dialog is handed out at most once per arming, and only while nothing is installing.
        val showDialog = if (canShowDialog && ready != null && !dismissed && !dialogShown &&
            !reserved && known == Known.NONE) ready.also { dialogShown = true } else null
        // When events cannot be sent, the verification flag and the major version stay pending for
        // a later poll; outcomes are drained either way.
        val showVerificationFailed = canSendEvents && verificationFailedPending.also { verificationFailedPending = false }
        val showMajor = if (canSendEvents) majorPending.also { majorPending = null } else null
        val snapshot = outcomes.toList(); outcomes.clear()
        UpdateEvents(showDialog, showVerificationFailed, showMajor, snapshot)
    }

    /** Aktuelles Update, sofern nicht geschlossen und keine Installation läuft. */
    fun pendingUpdate(): ReadyUpdate? =
        synchronized(lock) { ready?.takeIf { !reserved && known == Known.NONE && !dismissed } }

    /** Schließt den Dialog, bis er erneut angefordert wird. */
    fun dismiss() = synchronized(lock) { dismissed = true; dialogShown = false }
    fun requestDialog(): Boolean = synchronized(lock) {
        // Returns false when there is no update or an install is active; otherwise the next poll
        // may show the dialog again.
        if (ready == null || reserved || known != Known.NONE) return false
        dismissed = false; dialogShown = false; true
    }

    /** Reserviert die Installation, wenn das erwartete Update noch aktuell ist. */
    fun reserveInstall(expected: ReadyUpdate): InstallStart = synchronized(lock) {
        when {
            reserved || known != Known.NONE -> InstallStart.ALREADY_RUNNING
            ready == null -> InstallStart.NO_UPDATE
            // A changed candidate re-arms the dialog so the current update is offered instead.
            identity(ready!!) != identity(expected) -> {
                dismissed = false; dialogShown = false; InstallStart.CANDIDATE_CHANGED
            }
            else -> {
                // Starts the timeout clock and discards any end left over from an earlier install.
                reserved = true; reservedAt = clock(); cancelRequested = false; pendingEnd = null
                InstallStart.RESERVED
            }
        }
    }
    fun startReserved(roundActive: Boolean): InstallStart {
        val current = synchronized(lock) {
            // NO_UPDATE here means there was no reservation to start.
            if (!reserved) return InstallStart.NO_UPDATE
            val update = ready ?: run { reserved = false; return InstallStart.NO_UPDATE }
            // An active round releases the reservation and re-arms the dialog, so the user can
            // install later.
            if (roundActive) { reserved = false; dialogShown = false; dismissed = false; return InstallStart.ROUND_ACTIVE }
            update
        }
        // The reservation stays in place until runInstall's final reconcile releases it.
        executor.execute { runInstall(current) }
        return InstallStart.STARTED
    }
    fun install(expected: ReadyUpdate, roundActive: Boolean): InstallStart =
        reserveInstall(expected).let { if (it == InstallStart.RESERVED) startReserved(roundActive) else it }

    private fun runInstall(update: ReadyUpdate) {
        try {
            synchronized(lock) {
                // The update may have been replaced or cleared by a check since the reservation;
                // the dialog is then re-armed.
                if (ready == null || identity(ready!!) != identity(update)) { dismissed = false; dialogShown = false; return }
            }
            if (cancelRequested) return
            val failure = try { service.reverify(update) } catch (_: Exception) { "unexpected" }
            // A failed reverification drops the update and raises the verification event at the
            // next poll.
            if (failure != null) { synchronized(lock) { ready = null; verificationFailedPending = true }; return }
            try {
                installer.install(update.apk, update.manifest.size, update.manifest.sha256,
                    isCancelled = { cancelRequested },
                    onSession = ::onSessionHandedOver,
                    listener = ::onInstallOutcome)
            } catch (_: Exception) { onInstallOutcome(InstallOutcome.Failed("installer")) }
        } finally { sessionExecutor.execute { reconcile(clearReservation = true) } }
    }

    // Moves the ID from the foreign set into our own sets, so it is neither filtered out nor
    // marked foreign later.
    private fun onSessionHandedOver(id: Int) {
        val moved = synchronized(lock) { handedOver.add(id); ownSeen.add(id); foreign.remove(id).also { if (it) foreignDirty = true } }
        if (moved) sessionExecutor.execute(::persistForeignIfDirty)
    }

    fun launchFailed() = requestEnd(EndKind.LAUNCH_FAILED)
    fun cancelInstall() = requestEnd(EndKind.CANCELLED)
    private fun requestEnd(kind: EndKind) {
        synchronized(lock) {
            // Ignored unless a reservation holds or sessions are live; the first end kind
            // requested wins.
            if (!reserved && known != Known.LIVE) return
            cancelRequested = true; if (pendingEnd == null) pendingEnd = kind
        }
        // Abandons every listed session; the end itself is applied once none remain.
        sessionExecutor.execute { reconcile(abandonAll = true) }
    }

    internal fun onInstallOutcome(outcome: InstallOutcome) {
        var clearService = false
        synchronized(lock) {
            // A user prompt is dropped once a cancel, timeout or launch failure is pending.
            if (outcome is InstallOutcome.UserActionRequired && pendingEnd != null) return
            when (outcome) {
                is InstallOutcome.UserActionRequired -> {}
                is InstallOutcome.Success -> { ready = null; clearService = true }
                is InstallOutcome.Aborted -> { dismissed = true; dialogShown = false }
                is InstallOutcome.Failed -> {
                    dismissed = true; dialogShown = false; ready = null
                    // A local failure before commit quarantines every handed-over session with 0
                    // attempts, so reconciles keep abandoning them.
                    if (outcome.local && outcome.beforeCommit) handedOver.forEach { cleanup.putIfAbsent(it, 0) }
                    clearService = true
                }
            }
            // Every other outcome is queued for poll.
            outcomes.add(outcome)
        }
        if (clearService) try { service.clear() } catch (_: Exception) {}
    }

    companion object {
        /**
         * 15 × 60,000 = 900,000 ms, that is 15 minutes.
         */
        const val INSTALL_TIMEOUT_MS = 15 * 60_000L
        const val CLEANUP_ATTEMPTS = 10
        /** Ab dieser Zahl fehlgeschlagener Session-Abfragen gilt UNKNOWN als STUCK. */
        const val UNKNOWN_LIMIT = 10
        /**
         * 12 × 60 × 60 × 1000 = 43,200,000 ms, that is 12 hours.
         */
        const val CHECK_INTERVAL_MS = 12 * 60 * 60 * 1000L
        /** Mindestabstand zwischen Speicherversuchen der Fremd-Sessions im Leerlauf. */
        private const val FOREIGN_RETRY_MS = 60_000L

        /** Ohne gültigen Signatur-Fingerabdruck oder gültige Konfiguration gibt es keinen Controller. */
        fun create(context: Context, env: HostEnvironment = HostEnvironment.current): UpdateController? {
            val app = context.applicationContext
            val installed = try { InstalledAppReader.read(app) } catch (_: Exception) { return null }
            // The configured fingerprint takes precedence; the installed app's signer is used only
            // when it is empty.
            val cert = env.updateCertSha256.ifEmpty { installed.signerSha256 ?: "" }
            // Requires exactly 64 lowercase hex characters, the hex form of a SHA-256 digest.
            if (!cert.matches(Regex("^[0-9a-f]{64}$"))) return null
            val config = try {
                UpdateConfig(env.updateBaseUrl, env.updatePublicKey, installed, cert)
            } catch (_: IllegalArgumentException) { return null }
            // Both executors are single-threaded, so checks and installs run one at a time, and so
            // does session work. The daemon threads do not keep the process alive.
            // `elapsedRealtime` is monotonic, so changing the wall clock does not affect intervals
            // or timeouts.
            return UpdateController(
                UpdateService(config, HttpsUpdateTransport(env.updateBaseUrl), AndroidApkInspector(app), app.cacheDir),
                SessionUpdateInstaller(app), env.updateAutoCheck, installed.versionName,
                SystemClock::elapsedRealtime, Executors.newSingleThreadExecutor { task ->
                    Thread(task, "rallarix-update").apply { isDaemon = true }
                },
                // Eigener Executor für den Session-Abgleich.
                Executors.newSingleThreadExecutor { task ->
                    Thread(task, "rallarix-update-sessions").apply { isDaemon = true }
                },
                foreignStore = PrefsForeignSessionStore(app),
            )
        }
    }
}
