package de.rallarix.gedaechtnistraining

import android.app.AlertDialog
import android.app.Application
import android.os.Looper
import android.widget.TextView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.ApkReaderStandIn
import stubs.Device
import stubs.InstallerSessionStandIn
import stubs.InstallerStandIn
import stubs.Page
import stubs.PageWebView
import stubs.ShadowDocumentsProvider
import stubs.ShadowWebViewCompat
import stubs.ShadowWebViewFeature
import stubs.SigningInfoStandIn
import java.io.File
import java.time.Duration

/** Starts MainActivity with the stand-ins and talks to it as the page does. */
@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [
        ShadowWebViewFeature::class, ShadowWebViewCompat::class, PageWebView::class, ShadowDocumentsProvider::class,
        ApkReaderStandIn::class, SigningInfoStandIn::class, InstallerStandIn::class, InstallerSessionStandIn::class,
    ],
    instrumentedPackages = ["androidx.webkit"],
)
abstract class AppHarness {
    protected lateinit var app: Application
    protected lateinit var controller: ActivityController<MainActivity>
    /**
     * Request id counter; JUnit makes a fresh instance per test, so the first call in a test sends
     * id 1, the next 2.
     */
    private var nextId = 1

    @Before
    fun installDevice() {
        app = RuntimeEnvironment.getApplication()
        Device.install(app)
    }

    @After
    fun stop() {
        // isInitialized covers tests that never call start, and isDestroyed keeps an already
        // destroyed activity from being driven through the lifecycle again.
        if (::controller.isInitialized && !controller.get().isDestroyed) controller.pause().stop().destroy()
    }

    /**
     * Creates parent folders before writing, e.g. seed("a/b.json", text) makes filesDir/a and then
     * writes b.json in it.
     */
    protected fun seed(path: String, text: String) =
        File(app.filesDir, path).apply { parentFile!!.mkdirs() }.writeText(text)

    /** Starts the activity; with [selector] not null the page says host-ready. */
    protected fun start(selector: Boolean? = true) {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle { Page.documents > 0 }
        // With null no host-ready is sent, which lets tests check behaviour before the handshake.
        if (selector != null) call("host-ready", JSONObject().put("hasSelector", selector))
    }

    /** Runs the main looper, letting the app's threads work, until [done] or a timeout. */
    protected fun settle(millis: Long = 10_000, done: () -> Boolean = { false }) {
        // Deadline in nanoseconds is millis times one million, so the default 10_000 gives ten
        // seconds.
        val end = System.nanoTime() + millis * 1_000_000
        while (System.nanoTime() < end) {
            // Each round moves the paused main looper on by 10 ms, then sleeps 5 ms of real time
            // so other threads can post work before the next check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (done()) return
            Thread.sleep(5)
        }
    }

    protected fun post(raw: String) {
        Page.post(raw)
        // A fixed 300 ms wait, since a raw message may never get a reply to wait for.
        settle(300)
    }

    /** Sends a page message and returns the host's reply to it. */
    protected fun call(method: String, args: JSONObject = JSONObject()): JSONObject {
        // Post-increment: this call uses the current value and the next call gets one more.
        val id = nextId++
        Page.post(JSONObject().put("v", 1).put("id", id).put("method", method).put("args", args).toString())
        var reply: JSONObject? = null
        // The condition stores the matching reply as a side effect and returns whether one was
        // found; without a match settle runs to its ten-second limit.
        settle { reply = replies().firstOrNull { it.optInt("id") == id }; reply != null }
        // fail throws, so the empty JSONObject is only there to satisfy the return type.
        return reply ?: run { fail("no reply to $method"); JSONObject() }
    }

    /**
     * When ok is false the test fails with the host's error text; otherwise the result field is
     * returned.
     */
    protected fun result(method: String, args: JSONObject = JSONObject()): Any? =
        call(method, args).also { if (!it.getBoolean("ok")) fail("$method: ${it.optString("error")}") }.get("result")

    /**
     * Replies carry an id; events have none and are picked out by their event field instead.
     */
    protected fun replies() = Page.received.map(::JSONObject).filter { it.has("id") }

    protected fun events(name: String) = Page.received.map(::JSONObject).filter { it.optString("event") == name }

    /**
     * Takes the most recent dialog that is still showing, or null when that dialog is not an
     * AlertDialog.
     */
    protected fun dialog(): AlertDialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing } as? AlertDialog

    /**
     * Gives an empty string when there is no dialog or message view, so assertions can compare
     * text without null checks.
     */
    protected fun dialogText(): String = dialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString().orEmpty()
}
