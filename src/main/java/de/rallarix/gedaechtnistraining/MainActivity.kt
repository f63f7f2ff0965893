/*
 * Hosts a web app in a WebView that is served from packaged assets and joined to a
 * BridgeDispatcher through a web message listener bound to one origin. Each page load raises a
 * generation counter. Messages are dispatched tagged with that generation, and events go back
 * through the latest reply proxy only after the page has reported ready for the same generation.
 * Licence changes from the dispatcher are relayed to the page and may reload it or show pilot
 * dialogs. While the activity is resumed, a one-second tick polls the update controller, relays
 * its events, offers updates and keeps one dialog showing the installer's phase, detouring through
 * the unknown-sources settings when the install permission is missing.
 */
package de.rallarix.gedaechtnistraining

import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import de.rallarix.gedaechtnistraining.bridge.BridgeContract
import de.rallarix.gedaechtnistraining.bridge.BridgeDispatcher
import de.rallarix.gedaechtnistraining.export.SafExportService
import de.rallarix.gedaechtnistraining.license.LicenseServiceFactory
import de.rallarix.gedaechtnistraining.license.StateChange
import de.rallarix.gedaechtnistraining.storage.FileProfileRepository
import de.rallarix.gedaechtnistraining.update.InstallOutcome
import de.rallarix.gedaechtnistraining.update.InstallPermissionWait
import de.rallarix.gedaechtnistraining.update.InstallPhase
import de.rallarix.gedaechtnistraining.update.InstallStart
import de.rallarix.gedaechtnistraining.update.InstallWatchdog
import de.rallarix.gedaechtnistraining.update.ReadyUpdate
import de.rallarix.gedaechtnistraining.update.UpdateController
import de.rallarix.gedaechtnistraining.update.UpdateTexts
import de.rallarix.gedaechtnistraining.update.updateMainRequest
import org.json.JSONObject

/**
 * The app's one screen: the web app in a [ProtectedWebView], joined to the host through the
 * bridge, with the licence enforcement, the update offer and the installer dialogs around it.
 */
class MainActivity : ComponentActivity() {
    /**
     * Main-thread handler that runs the update tick and the steps that installFromPage posts from
     * the bridge's worker.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var webView: ProtectedWebView
    private var dispatcher: BridgeDispatcher? = null

    /** Each document gets a new generation; only the live one may be answered. */
    @Volatile private var generation = 0L
    /**
     * Generation the page last reported ready for. It starts at -1 and generation starts at 0, so
     * no event is sent before the first ready.
     */
    private var readyGeneration = -1L
    /**
     * Reply proxy of the latest accepted message, cleared for each new document, so events wait
     * until the new page has posted.
     */
    private var liveProxy: JavaScriptReplyProxy? = null
    /**
     * Reported by the page at ready. False is treated as a round in progress: installs pass
     * roundActive = true and back asks with the round message.
     */
    private var hasSelector = true
    private var resumed = false
    /**
     * Set when the WebView lacks the message listener or bridge.prepare reports failure, and
     * passed on to permissionWait.returned.
     */
    private var hostFailed = false
    /**
     * Last redacted licence state, kept so onReady can send it to a page that became ready after
     * the change.
     */
    private var licenseState: JSONObject? = null

    /**
     * Read from the application on each access. When it is null, polling, offers and installs are
     * skipped.
     */
    private val updates: UpdateController? get() = (application as RhoApp).updates
    private val permissionWait = InstallPermissionWait()
    private val watchdog = InstallWatchdog()
    /**
     * Update held while the user is in the unknown-sources settings. onResume consumes it exactly
     * once.
     */
    private var pendingInstall: ReadyUpdate? = null
    /**
     * Pair of generation and version code last announced as update-downloaded, so each page hears
     * each version once.
     */
    private var announcedUpdate: Pair<Long, Long>? = null
    /**
     * Only the most recent dialog from show(). pollUpdates lets the controller offer a dialog only
     * while this one is not showing.
     */
    private var dialog: AlertDialog? = null
    private var phaseDialog: AlertDialog? = null
    /**
     * Text of the phase dialog on screen. It lets showPhase skip rebuilding the same dialog on
     * every tick.
     */
    private var phaseShown: String? = null

    /**
     * The settings result only notifies permissionWait. Whether the permission was granted is
     * checked in onResume.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { permissionWait.onSettingsResult() }

    /**
     * Reposts itself every TICK_MS. It is started in onResume and removed in onPause and
     * onDestroy, so polling runs only while resumed.
     */
    private val updateTick = object : Runnable {
        override fun run() {
            updates?.let(::pollUpdates)
            handler.postDelayed(this, TICK_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = ProtectedWebView(this)
        setContentView(webView)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = confirmExit()
        })
        // Without this feature there is no bridge. A non-cancelable notice is shown and dispatcher
        // stays null, which makes onResume return early.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            hostFailed = true
            show(AlertDialog.Builder(this).setMessage(R.string.webview_update).setCancelable(false)
                .setPositiveButton(R.string.exit) { _, _ -> finish() })
            return
        }
        val repo = FileProfileRepository(this)
        // isCurrent compares a message's generation with the live one, so work for an older
        // document can be recognised as stale.
        val bridge = BridgeDispatcher(
            repo = repo,
            license = LicenseServiceFactory.create(this, repo::hasStoredData),
            export = SafExportService(this),
            isCurrent = { it == generation },
            onReady = ::onReady,
            openLicenses = ::openLicenses,
            installUpdate = ::installFromPage,
        )
        dispatcher = bridge
        // A preparation failure only marks hostFailed. The page still loads.
        bridge.prepare { hostFailed = true }

        // Serves the packaged assets under /assets/ on the loader's domain. For any other path the
        // loader returns null.
        val assets = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()
        webView.settings.javaScriptEnabled = true
        // File and content URLs are closed to the page, leaving the asset loader as its only
        // source of local files.
        webView.settings.allowFileAccess = false
        webView.settings.allowContentAccess = false
        webView.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                assets.shouldInterceptRequest(request.url)

            // The page may not leave the app's origin.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                !request.url.toString().startsWith(BridgeContract.ORIGIN + "/")

            // Runs for every document, reloads included, so each one gets its own generation.
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) = newGeneration()
        }
        WebViewCompat.addWebMessageListener(webView, BridgeContract.JS_OBJECT_NAME, setOf(BridgeContract.ORIGIN)) {
                _, message, sourceOrigin, isMainFrame, proxy ->
            val data = message.data
            // Messages that are null, come from a subframe or another origin, or exceed
            // MAX_MESSAGE_CHARS are dropped without a reply.
            if (data != null && isMainFrame && sourceOrigin.toString() == BridgeContract.ORIGIN &&
                data.length <= BridgeContract.MAX_MESSAGE_CHARS
            ) {
                // Stored before dispatch, so later events reach the frame that sent the latest
                // message.
                liveProxy = proxy
                bridge.dispatch(data, generation, proxy)
            }
        }
        webView.loadUrl(BridgeContract.APP_DOCUMENT_URL)
    }

    /** A new document: the old generation's work and replies are dropped. */
    private fun newGeneration() {
        // The increment makes every earlier generation stale for isCurrent. Resetting
        // readyGeneration to -1 mutes sendEvent until the new page reports ready.
        generation++
        readyGeneration = -1
        liveProxy = null
        hasSelector = true
        dispatcher?.invalidate()
    }

    /**
     * readyFor may already be stale. For example, ready for 3 arriving after a reload to 4 leaves
     * 3 ≠ 4, so sendEvent stays silent.
     */
    private fun onReady(readyFor: Long, selector: Boolean) {
        readyGeneration = readyFor
        hasSelector = selector
        // The state published before the page was ready reaches it now.
        licenseState?.let { sendEvent("license-state-changed", it) }
        // Licence and updates are checked at once instead of waiting for the next tick.
        enforceLicense()
        updates?.let(::pollUpdates)
    }

    private fun sendEvent(name: String, data: JSONObject) {
        // Events go only to a page that is ready for the live generation.
        if (readyGeneration != generation) return
        // Envelope sent: {"v": VERSION, "event": name, "data": data}.
        liveProxy?.postMessage(JSONObject().put("v", BridgeContract.VERSION).put("event", name).put("data", data).toString())
    }

    override fun onResume() {
        super.onResume()
        // Without the message channel the app goes no further than its notice.
        if (dispatcher == null) return
        resumed = true
        enforceLicense()
        sendEvent("lifecycle", JSONObject().put("state", "resume"))
        // When permissionWait reports a return from settings, the wait ends and the held update is
        // taken. It installs only if the permission is now granted, otherwise the decline notice
        // appears.
        if (permissionWait.returned(!isFinishing, resumed, resumeChecked = true, pendingInstall != null, hostFailed)) {
            permissionWait.cancel()
            val update = pendingInstall
            pendingInstall = null
            if (update != null && packageManager.canRequestPackageInstalls()) startInstall(update)
            else message(UpdateTexts.PERMISSION_DECLINED)
        }
        // Removing before posting keeps a single tick chain even if onResume runs twice without
        // onPause.
        handler.removeCallbacks(updateTick)
        handler.post(updateTick)
    }

    override fun onPause() {
        resumed = false
        handler.removeCallbacks(updateTick)
        sendEvent("lifecycle", JSONObject().put("state", "pause"))
        super.onPause()
    }

    override fun onDestroy() {
        handler.removeCallbacks(updateTick)
        dispatcher?.close()
        // The WebView is destroyed after the dispatcher is closed and the tick is removed.
        webView.destroy()
        super.onDestroy()
    }

    private fun enforceLicense() {
        // Only a non-null change is applied. The callback's second argument is ignored.
        dispatcher?.enforce { change, _ -> if (change != null) applyLicense(change) }
    }

    private fun applyLicense(change: StateChange) {
        val state = change.redactedState
        licenseState = state
        sendEvent("license-state-changed", state)
        // A reload starts a new generation. The state saved in licenseState reaches the reloaded
        // page through onReady.
        if (change.reloadDocument) webView.reload()
        // Dialogs appear only for pilot licences in state expired or invalid. Other states just
        // update the page.
        if (state.optBoolean("is_pilot")) {
            when (state.optString("state")) {
                "expired" -> show(AlertDialog.Builder(this).setMessage(R.string.pilot_lock).setPositiveButton(R.string.ok, null))
                "invalid" -> show(AlertDialog.Builder(this).setMessage(R.string.pilot_verification_failed).setPositiveButton(R.string.ok, null))
            }
        }
    }

    private fun confirmExit() {
        show(AlertDialog.Builder(this)
            .setMessage(if (hasSelector) R.string.back_exit else R.string.back_round)
            .setPositiveButton(R.string.exit) { _, _ -> finish() }
            .setNegativeButton(R.string.cancel, null))
    }

    private fun openLicenses() {
        val text = try {
            // The whole asset is read as UTF-8. Any failure shows the licenses_missing text
            // instead.
            assets.open(LICENSES_ASSET).bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (_: Exception) {
            getString(R.string.licenses_missing)
        }
        show(AlertDialog.Builder(this).setTitle(R.string.licenses_title).setMessage(text).setPositiveButton(R.string.ok, null))
    }

    private fun show(builder: AlertDialog.Builder) {
        // Only the latest dialog is remembered. Earlier ones stay open but are no longer seen by
        // pollUpdates.
        dialog = builder.show()
    }

    private fun message(text: String) = show(AlertDialog.Builder(this).setMessage(text).setPositiveButton(R.string.ok, null))

    /** Runs on the bridge's worker: asks the main thread to offer the verified update again. */
    private fun installFromPage(): JSONObject {
        val offered = try {
            // The block is posted to the main thread and awaited for up to MAIN_REQUEST_MS. If it
            // has not started by then, IllegalStateException counts as not offered.
            updateMainRequest({ handler.post(it) }, MAIN_REQUEST_MS) {
                val controller = updates
                // Offered only when a controller exists and permissionWait.userWish agrees. Its
                // first lambda drops any held update.
                controller != null && permissionWait.userWish({ pendingInstall = null }, controller::requestDialog)
            }
        } catch (_: IllegalStateException) {
            false
        }
        return if (offered) JSONObject().put("success", true)
        else JSONObject().put("success", false).put("error", BridgeContract.UPDATE_NONE_READY)
    }

    private fun pollUpdates(controller: UpdateController) {
        controller.tick()
        // Events count as deliverable only for a page ready in this generation with a proxy in
        // hand.
        val pageReady = readyGeneration == generation && liveProxy != null
        val events = controller.poll(canShowDialog = dialog?.isShowing != true, canSendEvents = pageReady)
        if (events.verificationFailed) {
            sendEvent("update-verification-failed", JSONObject())
            message(UpdateTexts.VERIFICATION_FAILED)
        }
        events.majorVersion?.let { sendEvent("major-update-available", JSONObject().put("version", it)) }
        events.outcomes.forEach { outcome ->
            when (outcome) {
                is InstallOutcome.UserActionRequired -> try { outcome.launch() } catch (_: Exception) { controller.launchFailed() }
                is InstallOutcome.Failed -> message(UpdateTexts.INSTALL_FAILED)
                else -> Unit
            }
        }
        controller.pendingUpdate()?.let { update ->
            val key = generation to update.manifest.versionCode
            if (pageReady && announcedUpdate != key) {
                announcedUpdate = key
                sendEvent("update-downloaded", JSONObject().put("version", update.manifest.version))
            }
        }
        events.dialog?.let { offer(controller, it) }
        // Runs every tick so the phase dialog follows the controller and the watchdog.
        showPhase(controller)
    }

    private fun offer(controller: UpdateController, update: ReadyUpdate) {
        val manifest = update.manifest
        // permissionMissing lets the text say the install permission must still be granted.
        val text = UpdateTexts.dialogMessage(manifest.version, controller.installedDisplayVersion, manifest.releaseNotes,
            manifest.securityFix, permissionMissing = !packageManager.canRequestPackageInstalls())
        // Not cancelable. Later tells the controller to dismiss the offer and shows the later
        // notice.
        show(AlertDialog.Builder(this).setTitle(UpdateTexts.TITLE).setMessage(text).setCancelable(false)
            .setPositiveButton(UpdateTexts.BUTTON_INSTALL) { _, _ -> requestInstall(update) }
            .setNegativeButton(UpdateTexts.BUTTON_LATER) { _, _ ->
                controller.dismiss()
                message(UpdateTexts.LATER_NOTICE)
            })
    }

    private fun requestInstall(update: ReadyUpdate) {
        val manager = getSystemService(ActivityManager::class.java)!!
        // In lock task mode nothing is installed; only the pinned notice is shown.
        if (manager.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE) return message(UpdateTexts.PINNED)
        // During a round the controller refuses and offers the update again later.
        if (!hasSelector) return startInstall(update)
        if (packageManager.canRequestPackageInstalls()) return startInstall(update)
        // Held before begin. If begin refuses, no settings screen is launched.
        pendingInstall = update
        if (!permissionWait.begin()) return
        try {
            // Opens the unknown-sources setting for this package. The result arrives through
            // permissionLauncher.
            permissionLauncher.launch(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
        } catch (_: Exception) {
            // If the launch throws, the wait is ended, the held update is dropped and the decline
            // notice is shown.
            permissionWait.launchFailed()
            pendingInstall = null
            message(UpdateTexts.PERMISSION_DECLINED)
        }
    }

    private fun startInstall(update: ReadyUpdate) {
        val controller = updates ?: return
        // ROUND_ACTIVE, NO_UPDATE and CANDIDATE_CHANGED each get a notice. Other results are
        // silent here, and their progress shows in the phase dialog.
        when (controller.install(update, roundActive = !hasSelector)) {
            InstallStart.ROUND_ACTIVE -> message(UpdateTexts.ROUND_ACTIVE)
            InstallStart.NO_UPDATE, InstallStart.CANDIDATE_CHANGED -> message(UpdateTexts.NO_UPDATE_READY)
            else -> Unit
        }
        // Shows the new phase at once instead of on the next tick.
        showPhase(controller)
    }

    /** Keeps one dialog for the installer's phase: preparing, running, unknown or hung. */
    private fun showPhase(controller: UpdateController) {
        val phase = controller.phase()
        // A hung verdict from the watchdog outranks the phase itself. Other phases map to null,
        // which means no dialog.
        val text = when {
            watchdog.hung(phase, SystemClock.elapsedRealtime()) -> UpdateTexts.INSTALL_HUNG
            phase == InstallPhase.PREPARING -> UpdateTexts.PREPARING
            phase == InstallPhase.SESSION -> UpdateTexts.INSTALL_RUNNING
            phase == InstallPhase.STUCK -> UpdateTexts.INSTALL_UNKNOWN
            else -> null
        }
        // An unchanged text keeps the dialog already on screen, buttons included.
        if (text == phaseShown) return
        phaseShown = text
        // The old phase dialog is closed before any replacement, so at most one is open.
        phaseDialog?.dismiss()
        phaseDialog = null
        if (text == null) return
        val builder = AlertDialog.Builder(this).setMessage(text).setCancelable(false)
        // PREPARING gets no button. The other three texts each get one action.
        when (text) {
            UpdateTexts.INSTALL_RUNNING -> builder.setPositiveButton(UpdateTexts.BUTTON_CANCEL_INSTALL) { _, _ -> controller.cancelInstall() }
            UpdateTexts.INSTALL_UNKNOWN -> builder.setPositiveButton(UpdateTexts.BUTTON_CONTINUE_ANYWAY) { _, _ -> controller.acknowledgeUnknown() }
            UpdateTexts.INSTALL_HUNG -> builder.setPositiveButton(UpdateTexts.BUTTON_RESTART_APP) { _, _ -> restart() }
        }
        phaseDialog = builder.show()
    }

    private fun restart() {
        // Relaunches in a new, cleared task, then ends every activity and kills the process, so
        // the app comes back in a fresh process. Without a launch intent the process is still
        // killed.
        packageManager.getLaunchIntentForPackage(packageName)?.let {
            startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }
        finishAffinity()
        Process.killProcess(Process.myPid())
    }

    private companion object {
        /**
         * Interval of the update tick in milliseconds.
         */
        const val TICK_MS = 1_000L
        /**
         * How long the bridge's worker waits for the main thread to start an install request.
         */
        const val MAIN_REQUEST_MS = 5_000L
        /**
         * Asset read by openLicenses.
         */
        const val LICENSES_ASSET = "third-party-licenses.txt"
    }
}
