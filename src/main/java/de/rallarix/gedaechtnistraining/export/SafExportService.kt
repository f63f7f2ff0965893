/*
 * Writes CSV or PDF export bytes either to a document the user creates through the system picker
 * or to a pending entry in the shared Downloads collection, answering through a JSON callback on
 * the UI thread. A request is validated, admitted by ExportGate for its epoch, and then worked on
 * by a single-thread executor. Picker launches hop to the UI thread, and the picker result hands
 * the write back to the executor. Both paths let ExportCore write through an ExportDestination
 * adapter, while ExportRecovery journals open targets in a no-backup file. Recovery is the first
 * executor task, so later tasks see its outcome in recoveryFailed.
 */
package de.rallarix.gedaechtnistraining.export

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import de.rallarix.gedaechtnistraining.bridge.BridgeContract
import org.json.JSONObject
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

/** Exakter Picker und App-verwaltete Android-Download-Sammlung mit eindeutiger Antwort. */
@Suppress("ReturnCount")
class SafExportService private constructor(
    private val activity: ComponentActivity,
    private val names: ExportNames,
) : ExportService {
    /**
     * One thread serialises startup recovery, cleanup and every write, so journal updates never
     * run concurrently with each other.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Holds the request waiting for a picker result; take hands it out once, so a second result or
     * a cleared slot finds nothing.
     */
    private val pickerSlot = PickerSlot<Request>()
    private val gate = ExportGate<Request>()
    private val core = ExportCore(names)
    /**
     * Set on the executor and read by later executor tasks; once true, every new request ends with
     * write_failed.
     */
    @Volatile private var recoveryFailed = false
    /**
     * Lazy because the lambda names picker and downloads, which are declared further down; it maps
     * a journalled target string back to its destination, and any other string throws.
     */
    private val recovery by lazy {
        ExportRecovery(
            FileExportJournal(File(activity.noBackupFilesDir, "open-exports.json")),
        ) {
            when (it) {
                "picker" -> picker
                "downloads" -> downloads
                else -> error("Invalid export target")
            }
        }
    }
    constructor(activity: ComponentActivity) : this(activity, ExportNames())
    constructor(activity: ComponentActivity, next: (Int) -> Int) : this(
        activity,
        ExportNames(next),
    )
    /**
     * Per-request state shared between the UI thread and the executor, hence the atomics. hasUri
     * means a target document or entry already exists, after which cancel leaves the reply to the
     * write path.
     */
    private data class Request(
        val mime: String,
        val name: String,
        val bytes: ByteArray,
        val target: String,
        val callback: (JSONObject) -> Unit,
        val epoch: Long,
        val cancelled: AtomicBoolean = AtomicBoolean(false),
        val notified: AtomicBoolean = AtomicBoolean(false),
        @Volatile var hasUri: Boolean = false,
    )
    
    /**
     * After close shuts the executor down, execute throws, and onRejected turns that into a reply
     * instead of silently dropping the request.
     */
    private fun submit(task: () -> Unit, onRejected: () -> Unit) {
        try { executor.execute(task) } catch (_: RejectedExecutionException) { onRejected() }
    }

    private val resolver get() = activity.contentResolver
    private val picker = object : ExportDestination {
        // A picked URI passes only if documentDeletionAllowed accepts its scheme and document
        // status and its authority resolves to a provider that ProviderPolicy accepts. A missing
        // or unresolvable authority yields false.
        override fun trusted(id: String) = Uri.parse(id).let { uri ->
            documentDeletionAllowed(
                uri.scheme,
                DocumentsContract.isDocumentUri(activity, uri),
            ) &&
                uri.authority?.let { authority ->
                    activity.packageManager.resolveContentProvider(authority, 0)
                        ?.let {
                            ProviderPolicy.accepts(
                                authority,
                                it.packageName,
                                it.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0,
                            )
                        }
                }
                    ?: false
        }
        override fun displayName(id: String) = name(id, OpenableColumns.DISPLAY_NAME)
        // Yields a size only for exactly one row with a non-null value; no row, a null, extra rows
        // or any query exception all give null.
        override fun size(id: String) = try {
            resolver.query(Uri.parse(id), arrayOf(OpenableColumns.SIZE), null, null, null)?.use {
                if (it.moveToFirst() && !it.isNull(0)) {
                    it.getLong(0).takeIf { _ -> !it.moveToNext() }
                } else {
                    null
                }
            }
        } catch (_: Exception) {
            null
        }
        override fun open(id: String) = this@SafExportService.open(id)
        // Deletion goes through DocumentsContract, and only for URIs that documentDeletionAllowed
        // accepts.
        override fun delete(id: String): Boolean {
            val uri = Uri.parse(id)
            return documentDeletionAllowed(
                uri.scheme,
                DocumentsContract.isDocumentUri(activity, uri),
            ) && DocumentsContract.deleteDocument(resolver, uri)
        }
        // Picked documents are visible as soon as they are written, so there is no pending flag to
        // clear.
        override fun publish(id: String) = Unit
    }
    private val downloads = object : ExportDestination {
        // Only MediaStore content URIs count as download entries of this service.
        override fun trusted(id: String): Boolean {
            val uri = Uri.parse(id)
            return uri.scheme == ContentResolver.SCHEME_CONTENT &&
                uri.authority == MediaStore.AUTHORITY
        }
        override fun insertedByApp(id: String) = true
        override fun displayName(id: String) = name(id, MediaStore.MediaColumns.DISPLAY_NAME)
        override fun size(id: String): Long? = null
        override fun open(id: String) = this@SafExportService.open(id)
        // Clearing IS_PENDING makes the entry visible; check throws unless exactly one row
        // changed, so a vanished entry fails the publish step.
        override fun publish(id: String) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.IS_PENDING, 0)
            }
            check(resolver.update(Uri.parse(id), values, null, null) == 1)
        }
        // Reports success only when exactly one row was removed.
        override fun delete(id: String) = resolver.delete(Uri.parse(id), null, null) == 1
    }
    /**
     * Registered with a wildcard type because launch passes only the file name; createIntent reads
     * the real MIME type from the request the gate currently holds.
     */
    private val contract =
        object : ActivityResultContracts.CreateDocument("*/*") {
            override fun createIntent(context: Context, input: String): Intent {
                val mime = gate.peek()?.mime ?: "*/*"
                return super.createIntent(context, input)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(mime)
                    .putExtra(Intent.EXTRA_LOCAL_ONLY, true)
            }
        }
    /**
     * Registered while the activity's properties are initialised, since AndroidX requires
     * registration before the activity is started.
     */
    private val launcher = activity.registerForActivityResult(contract) { uri ->
        val request = pickerSlot.take() ?: return@registerForActivityResult
        // A null URI means the picker was dismissed without a choice.
        if (uri == null) {
            finish(request, ExportResults.error("cancelled"))
            return@registerForActivityResult
        }
        val id = uri.toString()
        // The chosen document exists from here on, so a cancel leaves the reply to the write.
        request.hasUri = true
        // The write leaves the UI thread; if the executor is already shut down, the request ends
        // with write_failed.
        submit({ process(request, id, picker) }) {
            finish(request, ExportResults.error("write_failed"))
        }
    }
    /**
     * Runs journal recovery and then the sweep of leftover pending downloads; any exception
     * disables new exports through recoveryFailed.
     */
    init {
        executor.execute {
            try { recovery.recover(); cleanupUnjournaledDownloads() }
            catch (_: Exception) { recoveryFailed = true }
        }
    }
    override fun epoch() = gate.epoch()
    override fun saveExportFile(
        mimeType: String,
        extension: String,
        bytes: ByteArray,
        target: String,
        callback: (JSONObject) -> Unit,
    ) = saveExportFileAtEpoch(mimeType, extension, bytes, target, epoch(), callback)
    private fun respond(callback: (JSONObject) -> Unit, json: JSONObject) =
        activity.runOnUiThread { callback(json) }
    override fun saveExportFileAtEpoch(
        mimeType: String,
        extension: String,
        bytes: ByteArray,
        target: String,
        epoch: Long,
        callback: (JSONObject) -> Unit,
    ) {
        // Only the exact pairs text/csv with csv and application/pdf with pdf pass, so text/csv
        // with extension pdf is rejected.
        val supported =
            (mimeType == "text/csv" && extension == "csv") ||
                (mimeType == "application/pdf" && extension == "pdf")
        // Size is checked first, so an oversized file with an unsupported format reports
        // too_large.
        if (bytes.size > BridgeContract.EXPORT_MAX_BYTES) {
            respond(callback, ExportResults.error("too_large"))
            return
        }
        if (!supported) {
            respond(callback, ExportResults.error("write_failed"))
            return
        }
        if (target != "picker" && target != "downloads") {
            respond(callback, ExportResults.error("target_rejected"))
            return
        }
        val request = Request(mimeType, names.generate(extension), bytes, target, callback, epoch)
        // A non-null value from begin is an error code, and the caller receives it unchanged.
        gate.begin(epoch, request)?.let {
            respond(callback, ExportResults.error(it))
            return
        }
        val onRejected = { finish(request, ExportResults.error("write_failed")) }
        if (target == "picker") {
            submit({
                if (recoveryFailed) {
                    finish(request, ExportResults.error("write_failed"))
                    return@submit
                }
                // The picker must be launched on the UI thread.
                activity.runOnUiThread {
                    try {
                        when (
                            val result = gate.withCurrent(request, epoch) {
                                if (!pickerSlot.begin(request)) return@withCurrent "busy"
                                launcher.launch(request.name)
                                ""
                            }
                        ) {
                            null -> finish(request, ExportResults.error("cancelled"))
                            "" -> Unit
                            else -> finish(request, ExportResults.error(result))
                        }
                    } catch (_: Exception) {
                        // Empties the slot so a late picker result cannot pick up a request that
                        // has already been answered.
                        pickerSlot.take()
                        finish(request, ExportResults.error("write_failed"))
                    }
                }
            }, onRejected)
            return
        }
        submit({
            if (recoveryFailed) {
                finish(request, ExportResults.error("write_failed"))
                return@submit
            }
            // Declared outside the try so the catch can delete an entry that was inserted before
            // the failure.
            var id: String? = null
            try {
                val uri = gate.withCurrent(request, epoch) {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, request.name)
                    put(MediaStore.MediaColumns.MIME_TYPE, request.mime)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/Rho-Labs/")
                    // The entry stays pending, and therefore hidden from other apps, until publish
                    // clears the flag.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                id =
                    resolver
                        .insert(
                            MediaStore.Downloads.getContentUri(
                                MediaStore.VOLUME_EXTERNAL_PRIMARY,
                            ),
                            values,
                        )
                        ?.toString()
                // The new entry is journalled right after insert, so ExportRecovery has a record
                // of it if the write never completes.
                id?.let {
                    request.hasUri = true
                    recovery.add(OpenExport(it, "downloads"))
                    it
                }
            }
                if (uri == null) {
                    // With no URI, a request that is still current reports write_failed, and one
                    // that is no longer current reports cancelled.
                    finish(
                        request,
                        ExportResults.error(
                            if (gate.current(request, epoch)) "write_failed" else "cancelled",
                        ),
                    )
                    return@submit
                }
                run(request, uri, downloads)
            } catch (_: Exception) {
                // With no inserted id there is nothing to undo; a failing delete counts as not
                // cleaned, and the second argument of error is true only then.
                val cleaned = id?.let {
                    try {
                        downloads.delete(it)
                    } catch (_: Exception) {
                        false
                    }
                }
                    ?: true
                finish(request, ExportResults.error("write_failed", !cleaned))
            }
        }, onRejected)
    }

    override fun close() = executor.shutdown()

    override fun cancel() {
        // gate.cancel yields the running request or null. Without a target the reply is sent here;
        // otherwise the write sees the cancelled flag through the predicate in run and answers
        // itself.
        val request = gate.cancel() ?: return
        request.cancelled.set(true)
        if (!request.hasUri) finish(request, ExportResults.error("cancelled"))
    }
    /**
     * The gate is released on every call, but the compareAndSet lets only the first result reach
     * the callback.
     */
    private fun finish(request: Request, result: JSONObject) {
        gate.finish(request)
        if (request.notified.compareAndSet(false, true)) activity.runOnUiThread{request.callback(result)}
    }
    private fun process(request: Request, id: String, destination: ExportDestination) {
        // For picked documents the URI is first journalled as "writing". Before publishing,
        // recovery must not have failed and the request must still be current. It then takes a
        // persistable grant and journals the URI again in its plain form; a request that is no
        // longer current returns false.
        run(
            request,
            id,
            destination,
            registerBeforePublish = { recovery.add(OpenExport(id, request.target, "writing")) },
            beforePublish = {
                check(!recoveryFailed)
                gate.withCurrent(request, request.epoch) {
                    request.hasUri = true
                    resolver.takePersistableUriPermission(
                        Uri.parse(id),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                    )
                    recovery.add(OpenExport(id, request.target))
                    true
                } == true
            },
        )
    }

    private fun run(
        request: Request,
        id: String,
        destination: ExportDestination,
        registerBeforePublish: () -> Unit = {},
        beforePublish: () -> Boolean = { true },
    ) {
        val item = OpenExport(id, request.target)
        // Wraps the destination so a successful delete also drops the journal entry and recovery
        // never revisits a removed target.
        val recordedDestination = object : ExportDestination by destination {
            override fun delete(id: String) = destination.delete(id).also { deleted ->
                if (deleted) recovery.remove(item)
            }
        }
        finish(
            request,
            core.process(
                recordedDestination,
                id,
                request.target,
                request.name,
                request.bytes,
                beforePublish,
                registerBeforePublish,
                { gate.commit(request, request.epoch) { it(); recovery.remove(item) } },
            ) { request.cancelled.get() || !gate.current(request, request.epoch) },
        )
    }
    private fun name(id: String, column: String) = resolver.query(
        Uri.parse(id),
        arrayOf(column),
        null,
        null,
        null,
    )?.use {
        // As with size, a second row makes the result null rather than picking one name.
        if (it.moveToFirst()) it.getString(0).takeIf { _ -> !it.moveToNext() } else null
    }
    /**
     * Mode "wt" truncates existing content, and a null stream becomes an IllegalStateException
     * with this message.
     */
    private fun open(id: String) = checkNotNull(resolver.openOutputStream(Uri.parse(id), "wt")) {
        "openOutputStream failed"
    }
    /**
     * Deletes pending entries in the app's download folder that belong to this package and whose
     * names isReportName accepts; runs after journal recovery on the executor.
     */
    private fun cleanupUnjournaledDownloads() {
        val collection =
            MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val projection =
            arrayOf(MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME)
        val arguments =
            arrayOf("1", "Download/Rho-Labs/", activity.packageName)
        val cursor =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val options =
                    Bundle().apply {
                        putString(
                            ContentResolver.QUERY_ARG_SQL_SELECTION,
                            "is_pending=? AND relative_path=? AND owner_package_name=?",
                        )
                        putStringArray(
                            ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS,
                            arguments,
                        )
                        putInt(
                            MediaStore.QUERY_ARG_MATCH_PENDING,
                            MediaStore.MATCH_INCLUDE,
                        )
                    }
                resolver.query(collection, projection, options, null)
            } else {
                resolver.query(
                    MediaStore.setIncludePending(collection),
                    projection,
                    "is_pending=? AND relative_path=? AND owner_package_name=?",
                    arguments,
                    null,
                )
            }
                ?: throw IllegalStateException("Pending exports cannot be inspected")
        cursor.use {
            while (it.moveToNext()) {
                // Entries whose names isReportName does not accept are left in place even though
                // they match the query.
                if (names.isReportName(it.getString(1))) {
                    resolver.delete(
                        ContentUris.withAppendedId(collection, it.getLong(0)),
                        null,
                        null,
                    )
                }
            }
        }
    }
}
