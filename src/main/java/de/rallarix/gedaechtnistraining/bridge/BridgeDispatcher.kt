package de.rallarix.gedaechtnistraining.bridge

import android.os.Handler
import android.os.Looper
import androidx.webkit.JavaScriptReplyProxy
import de.rallarix.gedaechtnistraining.export.ExportResults
import de.rallarix.gedaechtnistraining.export.ExportService
import de.rallarix.gedaechtnistraining.license.AccessDecision
import de.rallarix.gedaechtnistraining.license.LicenseService
import de.rallarix.gedaechtnistraining.license.StateChange
import de.rallarix.gedaechtnistraining.storage.ProfileRepository
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit

/**
 * Bad or hostile input fails in a controlled way: an error reply at worst,
 * never a crash, and never work performed for an already replaced JS context.
 *
 * - Parsing happens on `worker`, so an unexpectedly deeply nested message
 *   fails contained at the worker task rather than on the caller's thread.
 * - Handlers re-check `isCurrent(generation)` immediately before touching
 *   data, not just once at dispatch time.
 * - Nothing is delivered to a context the generation counter declared dead.
 */
class BridgeDispatcher(
    private val repo: ProfileRepository,
    private val license: LicenseService,
    private val export: ExportService,
    private val isCurrent: (generation: Long) -> Boolean,
    private val onReady: (generation: Long, hasSelector: Boolean) -> Unit,
    private val openLicenses: () -> Unit,
    private val postMain: (block: () -> Unit) -> Unit = { Handler(Looper.getMainLooper()).post(it) },
    private val worker: ExecutorService = Executors.newSingleThreadExecutor(),
    /**
     * Runs [LicenseService.enforce], separate from [worker].
     */
    private val enforcer: ExecutorService = Executors.newSingleThreadExecutor(),
    // Allocates the zeroed buffer for an export transfer of the given size.
    private val allocateTransfer: (Int) -> ByteArray = { size -> ByteArray(size) },
    // The default reports that no verified update is ready.
    private val installUpdate: () -> JSONObject = {
        JSONObject().put("success", false).put("error", BridgeContract.UPDATE_NONE_READY)
    },
) {
    // There is no lock here. Every access in this class runs on worker.
    private val transfers = mutableMapOf<String, ExportTransfer>()
    // Guards closed, lifecycleEpoch and enforceWaiters.
    private val lifecycleLock = Object()
    private var closed = false
    private var lifecycleEpoch = 0L
    private val enforceWaiters = mutableSetOf<CountDownLatch>()

    // Counted down once license preparation has finished, successfully or not.
    private val prepared = CountDownLatch(1)
    // How long enforcement waits for preparation, and after how long since
    // the start of preparation it proceeds without it.
    @Volatile internal var prepareWaitMillis = 1_500L
    @Volatile internal var prepareGiveUpMillis = 15_000L
    @Volatile private var prepareStarted = false
    @Volatile private var prepareStartedAt = 0L
    fun prepare(onError: () -> Unit) {
        // The timestamp is written before the volatile flag, so a thread that sees prepareStarted
        // true also sees this start time.
        prepareStartedAt = System.nanoTime()
        prepareStarted = true
        worker.execute {
            try {
                license.prepare()
            } catch (_: Exception) {
                postMain { onError() }
            } finally {
                // This counts down in finally, so a failed prepare() still releases enforcement
                // waiting in await.
                prepared.countDown()
            }
        }
    }

    // Runs license enforcement on `enforcer` and delivers the result on the
    // main thread while this dispatcher's lifecycle epoch is unchanged.
    // Close/invalidate increment the epoch and release a waiting delivery.
    // A state change that never reached the callback is unpublished again.
    fun enforce(callback: (StateChange?, Boolean) -> Unit) {
        val capturedEpoch = synchronized(lifecycleLock) {
            if (closed) return
            lifecycleEpoch
        }
        // After close() has shut the enforcer down, execute throws RejectedExecutionException,
        // which is ignored below.
        try {
            enforcer.execute {
                fun alive(): Boolean = synchronized(lifecycleLock) { !closed && lifecycleEpoch == capturedEpoch }
                if (!alive()) return@execute
                if (prepareStarted) {
                    val ready = try {
                        prepared.await(prepareWaitMillis, TimeUnit.MILLISECONDS)
                    } catch (ignored: InterruptedException) {
                        // The interrupt flag is restored, since shutdownNow() on the enforcer
                        // interrupts this task.
                        Thread.currentThread().interrupt()
                        return@execute
                    }
                    if (!alive()) return@execute
                    val waitedMillis = (System.nanoTime() - prepareStartedAt) / 1_000_000
                    // Enforcement is skipped silently while preparation is unfinished and younger
                    // than prepareGiveUpMillis. For example, preparation started 2 s ago and still
                    // unfinished after the 1.5 s wait gives about 3.5 s, which is under 15 s, so
                    // nothing is delivered. Past 15 s, enforcement proceeds without preparation.
                    if (!ready && waitedMillis < prepareGiveUpMillis) return@execute
                }
                val result: Pair<StateChange?, Boolean> = try {
                    // The Boolean reports whether license.enforce() returned without throwing.
                    Pair(license.enforce(), true)
                } catch (_: Exception) {
                    Pair(null, false)
                }
                val delivered = CountDownLatch(1)
                // This is written on the main thread and read on the enforcer thread, always under
                // lifecycleLock.
                var handedOver = false
                var posted = false
                synchronized(lifecycleLock) {
                    if (!closed && lifecycleEpoch == capturedEpoch) {
                        // Registering the latch lets invalidate()/close() count it down early.
                        enforceWaiters.add(delivered)
                        posted = true
                    }
                }
                try {
                    if (posted) {
                        postMain {
                            try {
                                synchronized(lifecycleLock) {
                                    // Membership in enforceWaiters is checked as well, because
                                    // invalidate() or close() clears the set and the enforcer's
                                    // finally removes the latch after its 1-second wait. Either
                                    // way a late post then skips the callback.
                                    if (!closed && lifecycleEpoch == capturedEpoch && delivered in enforceWaiters) {
                                        callback(result.first, result.second)
                                        handedOver = true
                                    }
                                }
                            } finally {
                                // The latch counts down in finally, so a throwing callback still
                                // ends the enforcer's wait.
                                delivered.countDown()
                            }
                        }
                        // The enforcer thread waits at most 1 second for the main thread. A
                        // timeout, or a release by invalidate()/close(), leads to unpublishing an
                        // undelivered change.
                        delivered.await(1, TimeUnit.SECONDS)
                    }
                } catch (ignored: InterruptedException) {
                    Thread.currentThread().interrupt()
                } finally {
                    synchronized(lifecycleLock) { enforceWaiters.remove(delivered) }
                    val change = result.first
                    // The latch was removed from enforceWaiters just above, so a main-thread
                    // delivery that runs later fails its membership check. The callback and
                    // unpublish therefore never both happen for one change. handedOver is read
                    // under the same lock it was written under.
                    if (change != null && !synchronized(lifecycleLock) { handedOver }) {
                        try { license.unpublish(change) } catch (_: Exception) {}
                    }
                }
            }
        } catch (_: RejectedExecutionException) {
        }
    }

    // Ends the current lifecycle epoch and releases waiting enforcement
    // deliveries. `transfers` is only touched on `worker`, so it is cleared there.
    fun invalidate() {
        synchronized(lifecycleLock) {
            lifecycleEpoch++
            enforceWaiters.forEach { it.countDown() }
            enforceWaiters.clear()
        }
        export.cancel()
        // The clear is queued on worker behind any pending dispatch tasks.
        worker.execute { transfers.clear() }
    }

    // Permanent teardown: unlike invalidate(), also closes the services and
    // stops the executors.
    fun close() {
        synchronized(lifecycleLock) {
            // Repeated calls return here, so the services are closed only once.
            if (closed) return
            closed = true
            lifecycleEpoch++
            enforceWaiters.forEach { it.countDown() }
            enforceWaiters.clear()
        }
        try { license.close() } catch (_: Exception) {}
        export.cancel()
        try { export.close() } catch (_: Exception) {}
        worker.execute { transfers.clear() }
        // shutdown() still runs queued tasks, including the clear just queued.
        worker.shutdown()
        enforcer.shutdownNow()
    }

    fun dispatch(raw: String, generation: Long, proxy: JavaScriptReplyProxy) {
        worker.execute {
            // A stale generation is dropped before any parsing, and no reply is sent.
            if (!isCurrent(generation)) return@execute

            var id: Int? = null
            try {
                // Nesting depth is checked before any full parsing, so a small
                // but pathologically deep message cannot overflow the stack
                // inside JSONObject(raw). An error reply still goes out when
                // the scan can recover the root id.
                if (MessageGuard.tooDeep(raw)) {
                    // The id may be null when the scan cannot recover it. In that case no error
                    // reply is sent.
                    id = MessageGuard.topLevelId(raw)
                    throw IllegalStateException("Nachricht zu tief verschachtelt.")
                }
                val envelope = JSONObject(raw)
                // The key set must match exactly, so a missing or extra key is rejected.
                require(envelope.keys().asSequence().toSet() == setOf("v", "id", "method", "args")) { "Ungültiges Nachrichtenformat." }
                // Only an integer 1 passes. For example, 1.0 or "1" is rejected.
                require(envelope.get("v") is Int && envelope.getInt("v") == BridgeContract.VERSION) { "Ungültige Version." }
                val messageId = envelope.get("id")
                require(messageId is Int && messageId > 0) { "Ungültige Request-ID." }
                // The id is recorded only once it is valid. Earlier failures send no reply because
                // there is no request to answer.
                id = messageId

                val method = envelope.get("method") as? String ?: error("Ungültige Methode.")
                require(method in BridgeContract.METHODS) { "Unbekannte Methode." }
                val args = envelope.get("args") as? JSONObject ?: error("Ungültige Argumente.")

                // The commit runs on worker, where transfers lives. Saving runs on the main
                // thread, and the reply comes from the save callback, so this path returns without
                // a second respond.
                if (method == "export-commit") {
                    val committed = commitTransfer(args, generation)
                    postMain {
                        if (isCurrent(generation)) {
                            try {
                                export.saveExportFileAtEpoch(
                                    committed.mime,
                                    committed.extension,
                                    committed.bytes,
                                    committed.target,
                                    committed.epoch,
                                ) { result ->
                                    respond(messageId, generation, proxy, result)
                                }
                            } catch (failure: Exception) {
                                // Only a synchronous throw from the save call becomes an error
                                // reply here.
                                reply(generation, proxy, errorReply(messageId, failure))
                            }
                        }
                    }
                    return@execute
                }

                val result = handle(method, args, generation)
                // Load methods carry the repository's pending load warnings.
                val warnings = if (method in LOAD_METHODS) repo.drainLoadWarnings() else null
                respond(messageId, generation, proxy, result, warnings)
            } catch (e: Exception) {
                // Without a readable id there is no request to answer.
                id?.let { reply(generation, proxy, errorReply(it, e)) }
            } catch (_: StackOverflowError) {
                // Nesting that still slipped past MessageGuard.tooDeep is
                // contained here at the worker task boundary.
                val messageId = id ?: MessageGuard.topLevelId(raw)
                messageId?.let {
                    reply(generation, proxy, errorReply(it, IllegalStateException("Nachricht zu tief verschachtelt.")))
                }
            }
        }
    }

    private fun reply(generation: Long, proxy: JavaScriptReplyProxy, json: JSONObject) {
        postMain {
            // The generation is checked again on the main thread, so a context replaced after
            // posting gets nothing.
            if (isCurrent(generation)) proxy.postMessage(json.toString())
        }
    }

    private fun respond(
        messageId: Int,
        generation: Long,
        proxy: JavaScriptReplyProxy,
        result: Any?,
        warnings: JSONArray? = null,
    ) {
        reply(generation, proxy, successEnvelope(messageId, result, warnings))
    }

    // A failure without a message gets a generic text.
    private fun errorReply(messageId: Int, e: Exception): JSONObject =
        JSONObject()
            .put("v", BridgeContract.VERSION)
            .put("id", messageId)
            .put("ok", false)
            .put("error", e.message ?: "Unbekannter Fehler.")

    private fun validateKeys(args: JSONObject, allowed: Set<String>) {
        args.keys().forEach { key ->
            require(key in allowed) { "Unbekanntes Argument." }
        }
    }

    private fun string(args: JSONObject, key: String): String =
        args.opt(key) as? String ?: error("Ungültiges Argument: $key")

    private fun optionalString(args: JSONObject, key: String): String? {
        val value = args.opt(key)
        // An absent key and JSON null both mean null.
        if (value == null || value == JSONObject.NULL) return null
        return value as? String ?: error("Ungültiges Argument: $key")
    }

    private fun obj(args: JSONObject, key: String): JSONObject =
        args.opt(key) as? JSONObject ?: error("Ungültiges Argument: $key")

    // Only an Int value passes. For example, 2.5 or a number beyond Int range is rejected.
    private fun integer(args: JSONObject, key: String): Int =
        args.opt(key) as? Int ?: error("Ungültiges Argument: $key")

    // Only the two known export targets are accepted.
    internal fun validateCommit(args: JSONObject): String {
        validateKeys(args, setOf("exportId", "target"))
        string(args, "exportId")
        val target = string(args, "target")
        require(target == "picker" || target == "downloads") { "Ungültiges Exportziel." }
        return target
    }

    internal data class CommittedExport(
        val mime: String,
        val extension: String,
        val bytes: ByteArray,
        val target: String,
        val epoch: Long,
    )

    internal fun commitTransfer(args: JSONObject, generation: Long): CommittedExport {
        val target = validateCommit(args)
        val transferId = string(args, "exportId")
        val transfer = transfers[transferId] ?: error("Export nicht gefunden.")
        /**
         * A mismatched generation or a partial buffer (offset below size) is rejected, and the
         * transfer stays stored.
         */
        if (transfer.generation != generation || transfer.offset != transfer.bytes.size) {
            throw IllegalArgumentException("Export unvollständig.")
        }
        // The export entitlement is checked again before the transfer is
        // removed; the transfer is removed only after that check succeeds.
        authorizeExport()
        /**
         * The export epoch is captured here and passed to the save on the main thread.
         */
        val epoch = export.epoch()
        transfers.remove(transferId)
        return CommittedExport(transfer.mime, transfer.extension, transfer.bytes, target, epoch)
    }

    // All export calls are authorized as export-begin.
    private fun authorizeExport() {
        // This always authorizes under the "export-begin" name with no profile IDs.
        when (val decision = license.authorize("export-begin", emptyList())) {
            is AccessDecision.Denied -> error(decision.message)
            is AccessDecision.Allowed -> Unit
        }
    }

    // Assumes isCurrent(generation) already held at dispatch() time, but
    // re-checked again before each actual mutation below.
    @Throws(IOException::class, JSONException::class)
    internal fun handle(method: String, args: JSONObject, generation: Long): Any? {
        // Allowlist of argument keys per method: an unknown field fails before
        // the bridge records profile IDs or calls any service.
        val allowedKeys = when (method) {
            "host-ready" -> setOf("hasSelector")
            "load-sessions" -> setOf("patientId")
            "list-patients" -> emptySet()
            "save-session" -> setOf("patientId", "session")
            "load-ablauf-templates" -> setOf("profileId")
            "save-ablauf-template" -> setOf("template")
            "delete-ablauf-template" -> setOf("templateId", "scope", "profileId")
            "load-ablauf-results" -> setOf("profileId")
            "save-ablauf-result" -> setOf("profileId", "result")
            "license-activate" -> setOf("licenseKey", "instanceName")
            "export-begin" -> setOf("mimeType", "size")
            "export-chunk" -> setOf("exportId", "seq", "data")
            "export-abort" -> setOf("exportId")
            "get-data-path" -> emptySet()
            "clear-patient-sessions", "delete-patient-data" -> setOf("patientId")
            else -> emptySet()
        }
        // Only unknown keys fail here. Missing keys fail later in the typed accessors.
        validateKeys(args, allowedKeys)

        if (method in BridgeContract.DATA_CHANNELS) {
            fun collectProfile(property: String, ids: MutableList<String>) {
                if (args.has(property)) {
                    // JSON null reaches normalizeProfileId as a Kotlin null.
                    val value = if (args.isNull(property)) null else args.opt(property)
                    val profileId = repo.normalizeProfileId(value)
                    // The normalized ID replaces the original in args, so later string(args, ...)
                    // reads the normalized value.
                    args.put(property, profileId)
                    ids.add(profileId)
                }
            }

            val profileIds = mutableListOf<String>()
            collectProfile("patientId", profileIds)
            collectProfile("profileId", profileIds)
            // A global Ablauf template carries no profile and is left as is;
            // profile IDs nested in other template/result objects are
            // normalized and authorized like dedicated profile arguments.
            listOf("template", "result").forEach { property ->
                if (args.has(property)) {
                    val value = obj(args, property)
                    // Only a template with scope "global" and a null or absent profileId counts as
                    // global.
                    val globalTemplate = property == "template" && value.opt("scope") == "global" && value.isNull("profileId")
                    // A nested object without profileId adds nothing to the authorized list.
                    if (!value.has("profileId") || globalTemplate) return@forEach
                    val profileId = repo.normalizeProfileId(if (value.isNull("profileId")) null else value.opt("profileId"))
                    value.put("profileId", profileId)
                    profileIds.add(profileId)
                }
            }

            // Required arguments are type-checked before authorization.
            when (method) {
                "save-session" -> obj(args, "session")
                "save-ablauf-template" -> obj(args, "template")
                "save-ablauf-result" -> obj(args, "result")
                "delete-ablauf-template" -> {
                    string(args, "templateId")
                    optionalString(args, "scope")
                }
            }

            val decision = license.authorize(method, profileIds)
            if (decision is AccessDecision.Denied) error(decision.message)
            // A decision that is neither Denied nor Allowed throws ClassCastException here, which
            // ends in an error reply.
            val allowed = decision as AccessDecision.Allowed
            // Re-check generation only after authorization, immediately
            // before the first storage access.
            if (!isCurrent(generation)) throw IllegalArgumentException("Dokument nicht mehr aktiv.")
            // Each profile is resolved once. The second argument is true only when the decision is
            // not readOnly.
            profileIds.distinct().forEach { profileId ->
                repo.resolveProfile(profileId, !allowed.readOnly)
            }

            return when (method) {
                "list-patients" -> repo.listPatients().let { patients ->
                    // Without the multiProfile feature only the _default
                    // profile is listed.
                    val hasMultiProfile = try {
                        // Missing features, or any failure reading the tier, counts as no
                        // multiProfile.
                        license.getTier().optJSONArray("features")?.let { features ->
                            (0 until features.length()).any { features.opt(it) == "multiProfile" }
                        } ?: false
                    } catch (_: Exception) {
                        false
                    }
                    if (!hasMultiProfile) {
                        JSONArray().apply {
                            // A non-array patient list yields an empty array.
                            if (patients is JSONArray) {
                                for (index in 0 until patients.length()) {
                                    if (patients.opt(index) == "_default") put("_default")
                                }
                            }
                        }
                    } else patients
                }

                "load-sessions" -> repo.loadSessions(string(args, "patientId"))
                "save-session" -> repo.saveSession(string(args, "patientId"), obj(args, "session"))
                "load-ablauf-templates" -> repo.loadAblaufTemplates(optionalString(args, "profileId"))
                "save-ablauf-template" -> repo.saveAblaufTemplate(obj(args, "template"))
                "delete-ablauf-template" -> repo.deleteAblaufTemplate(
                    string(args, "templateId"),
                    optionalString(args, "scope"),
                    optionalString(args, "profileId"),
                )
                "load-ablauf-results" -> repo.loadAblaufResults(string(args, "profileId"))
                "save-ablauf-result" -> repo.saveAblaufResult(string(args, "profileId"), obj(args, "result"))
                "clear-patient-sessions" -> repo.clearPatientSessions(string(args, "patientId"))
                "delete-patient-data" -> repo.deletePatientData(string(args, "patientId"))
                "get-data-path" -> repo.getDataPath()
                else -> error("Unbekannte Methode.")
            }
        }

        // The methods below skip profile normalization and per-method authorization.
        when (method) {
            "host-ready" -> {
                // Only a JSON boolean passes. For example, the string "true" is rejected.
                val hasSelector = args.opt("hasSelector") as? Boolean
                    ?: error("Ungültiges Argument: hasSelector")
                postMain {
                    if (isCurrent(generation)) onReady(generation, hasSelector)
                }
                // The reply goes out at once, and onReady runs later on the main thread.
                return JSONObject()
            }
            "open-third-party-licenses" -> {
                postMain {
                    if (isCurrent(generation)) openLicenses()
                }
                return JSONObject()
            }
            "license-get-state" -> return license.getState()
            "license-get-tier" -> return license.getTier()
            "license-validate" -> return license.validate()
            "install-update" -> return installUpdate()
            "license-check-safe-storage" -> return license.checkSafeStorage()
            "license-demo-status" -> return license.demoStatus()
            "partner-get-code" -> return license.partnerGetCode()
            "license-deactivate" -> return license.deactivate()
            "license-activate" -> {
                optionalString(args, "instanceName")
                val key = string(args, "licenseKey")
                return license.activate(key)
            }
            "export-begin" -> {
                // At most one prepared transfer per generation.
                if (transfers.values.any { it.generation == generation }) return ExportResults.error("busy")

                // Recheck immediately before allocation.
                authorizeExport()
                if (!isCurrent(generation)) throw IllegalArgumentException("Dokument nicht mehr aktiv.")
                val (mime, extension) = normalizeMime(string(args, "mimeType"))
                val size = integer(args, "size")
                // A size of zero is allowed.
                if (size < 0) throw IllegalArgumentException("Ungültige Exportgröße.")
                // The limit is 25 MiB. Dividing the heap instead of
                // multiplying the size avoids Int overflow for hostile or
                // extreme values (including Int.MAX_VALUE).
                if (size > BridgeContract.EXPORT_MAX_BYTES || size > Runtime.getRuntime().maxMemory() / 4) {
                    // Example: with a 64 MiB heap the quarter is 16 MiB, so 20,000,000 bytes is
                    // rejected even though it is under 26,214,400.
                    return ExportResults.error("too_large")
                }
                val exportId = UUID.randomUUID().toString()
                // The buffer is allocated once at full size; an allocation
                // failure is reported as write_failed.
                val buffer = try {
                    allocateTransfer(size)
                } catch (_: OutOfMemoryError) {
                    return ExportResults.error("write_failed")
                }
                // A buffer of any other length is rejected before storage.
                if (buffer.size != size) throw IllegalArgumentException("Ungültiger Exportpuffer.")
                // The transfer is stored only after every check has passed.
                transfers[exportId] = ExportTransfer(generation, mime, extension, buffer)
                return JSONObject().put("exportId", exportId)
            }
            "export-chunk" -> {
                // The entitlement is rechecked for every chunk.
                authorizeExport()
                if (!isCurrent(generation)) throw IllegalArgumentException("Dokument nicht mehr aktiv.")
                val transfer = transfers[string(args, "exportId")] ?: error("Export nicht gefunden.")
                if (transfer.generation != generation) throw IllegalArgumentException("Ungültige Exportreihenfolge.")
                transfer.append(string(args, "data"), integer(args, "seq"))
                return JSONObject()
            }
            "export-abort" -> {
                val transferId = string(args, "exportId")
                val transfer = transfers[transferId] ?: throw IllegalArgumentException("Export nicht gefunden.")
                // A transfer from another generation is reported like a missing one.
                if (transfer.generation != generation) throw IllegalArgumentException("Export nicht gefunden.")
                transfers.remove(transferId)
                return JSONObject()
            }
        }

        // Methods listed in BridgeContract.METHODS but handled in neither branch end here.
        error("Unbekannte Methode.")
    }

    companion object {
        // Methods whose results carry the repository's load warnings.
        val LOAD_METHODS = setOf(
            "load-sessions",
            "list-patients",
            "load-ablauf-templates",
            "load-ablauf-results",
        )

        // Warnings are attached only when there are any.
        fun successEnvelope(messageId: Int, result: Any?, warnings: JSONArray?): JSONObject =
            JSONObject()
                .put("v", BridgeContract.VERSION)
                .put("id", messageId)
                .put("ok", true)
                .put("result", result ?: JSONObject.NULL)
                .apply {
                    // An empty warnings array is omitted.
                    if (warnings != null && warnings.length() > 0) put("warnings", warnings)
                }
    }

}

/**
 * Parameters after ';' are dropped, so "text/CSV; charset=utf-8" gives ("text/csv", "csv").
 */
fun normalizeMime(input: String): Pair<String, String> {
    // Lowercases ASCII letters only
    val mime = input.substringBefore(';').trim()
        .map { if (it in 'A'..'Z') it + 32 else it }
        .joinToString("")
    return when (mime) {
        "text/csv" -> mime to "csv"
        "application/pdf" -> mime to "pdf"
        else -> throw IllegalStateException("Nicht unterstützter Dateityp.")
    }
}
