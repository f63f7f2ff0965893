/*
 * The start command's driver (stubs/console.sh runs it with JUnit): starts the real MainActivity
 * under Robolectric with this project's stand-ins, optionally seeding the app's files folder from
 * the folder named by -Drallarix.seed, and with the update server stand-in on the folder named by
 * -Drallarix.updateStandIn, and reads standard input. A JSON line is a page message;
 * every reply, event and dialog comes back as a printed line. Type "help" for the commands.
 */
package stubs

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import de.rallarix.gedaechtnistraining.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [
        ShadowWebViewFeature::class, ShadowWebViewCompat::class, PageWebView::class, ShadowDocumentsProvider::class,
        ApkReaderStandIn::class, SigningInfoStandIn::class, InstallerStandIn::class, InstallerSessionStandIn::class,
    ],
    instrumentedPackages = ["androidx.webkit"],
)
class HostConsole {
    private val printed = mutableSetOf<Dialog>()
    private lateinit var controller: ActivityController<MainActivity>
    private var server: UpdateServerStandIn? = null

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        Device.install(app)
        System.getProperty("rallarix.seed").orEmpty().takeIf { it.isNotEmpty() }?.let { seed ->
            File(seed).copyRecursively(app.filesDir, overwrite = true)
            println("[host] files folder seeded from $seed")
        }
        Page.print = ::println
        System.getProperty("rallarix.updateStandIn").orEmpty().takeIf { it.isNotEmpty() }?.let { folder ->
            server = UpdateServerStandIn(File(folder)).apply { print = ::println }.start().also { it.configure() }
        }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        println("[host] ready; type help for the commands")
        // Standard input is read on its own thread, so the app keeps working between lines.
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) {
            System.`in`.bufferedReader().forEachLine { lines.put(it) }
            lines.put("quit")
        }
        while (true) {
            val line = lines.poll(STEP_MS, TimeUnit.MILLISECONDS)?.trim()
            if (line == null) {
                settle(STEP_MS)
                continue
            }
            if (line.isEmpty()) continue
            if (!command(line)) break
            settle()
        }
        if (!controller.get().isDestroyed) controller.pause().stop().destroy()
        server?.stop()
    }

    /** Runs one command; false to quit. */
    private fun command(line: String): Boolean {
        val word = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        val activity = controller.get()
        when (word) {
            "quit" -> return false
            "help" -> println(HELP)
            "dialog" -> current()?.let { describe(it) } ?: println("[host] no dialog")
            "press" -> current()?.let { press(it, rest) } ?: println("[host] no dialog")
            "back" -> activity.onBackPressedDispatcher.onBackPressed()
            "pause" -> controller.pause()
            "resume" -> controller.resume()
            "reload" -> webView().reload()
            "pick" -> println("[picker] " + (DocumentsStandIn.answerPicker(activity, rest.takeIf { it != "cancel" && it.isNotEmpty() }, useTitle = rest.isEmpty()) ?: "no picker is open"))
            "files" -> Device.files().forEach { (path, size) -> println("[files] $path $size bytes") }
            "wait" -> settle(rest.toLongOrNull() ?: 1_000)
            "advance" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(rest.toLongOrNull() ?: 12))
            "permission" -> permission(rest == "allow")
            "installer" -> installer(rest)
            "server" -> server?.let { update ->
                val args = rest.split(' ')
                when (args[0]) {
                    "other-key" -> update.publish(foreignKey = true)
                    "own-key" -> update.publish()
                    "release" -> update.release(args[1], args[2].toLong())
                    else -> println("[host] server other-key | own-key | release VERSION CODE")
                }
            } ?: println("[host] no update server")
            else -> if (line.startsWith("{") || line.startsWith("[")) {
                if (!Page.post(line, origin = "https://appassets.androidplatform.net")) println("[page] no document listens")
            } else if (word == "post-from") {
                Page.post(rest.substringAfter(' '), origin = rest.substringBefore(' '))
            } else {
                println("[host] unknown command; type help")
            }
        }
        if (activity.isFinishing) println("[host] the activity is finishing")
        return true
    }

    /** Answers the install-unknown-apps settings screen the activity opened. */
    private fun permission(allow: Boolean) {
        val activity = controller.get()
        val started = shadowOf(activity).nextStartedActivityForResult
        if (started?.intent?.action != Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) return println("[settings] no settings screen is open")
        // The settings screen covered the activity; its answer arrives before the activity resumes.
        controller.pause().stop()
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(allow)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        controller.restart().resume()
        println("[settings] install unknown apps: ${if (allow) "allowed" else "not allowed"}")
    }

    private fun installer(status: String) {
        val code = when (status) {
            "pending" -> PackageInstaller.STATUS_PENDING_USER_ACTION
            "success" -> PackageInstaller.STATUS_SUCCESS
            "failure" -> PackageInstaller.STATUS_FAILURE
            "aborted" -> PackageInstaller.STATUS_FAILURE_ABORTED
            else -> {
                InstallerStandIn.committed.keys.forEach { println("[installer] session $it committed, ${InstallerStandIn.written[it] ?: 0} bytes written") }
                return
            }
        }
        val activity = shadowOf(controller.get())
        while (activity.nextStartedActivity != null) continue
        val id = InstallerStandIn.answer(controller.get().application, code) ?: return println("[installer] no committed session")
        println("[installer] session $id: $status")
        settle(1_500)
        activity.nextStartedActivity?.let { println("[system] the app started ${it.action}") }
    }

    private fun webView() = controller.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    private fun current(): AlertDialog? =
        ShadowDialog.getShownDialogs().lastOrNull { it.isShowing } as? AlertDialog

    private fun describe(dialog: AlertDialog) {
        val title = shadowOf(dialog).title?.toString().orEmpty()
        val message = dialog.findViewById<TextView>(android.R.id.message)?.text ?: shadowOf(dialog).message
        val buttons = listOf(AlertDialog.BUTTON_POSITIVE to "positive", AlertDialog.BUTTON_NEGATIVE to "negative", AlertDialog.BUTTON_NEUTRAL to "neutral")
            .mapNotNull { (which, name) -> dialog.getButton(which)?.takeIf { it.text.isNotEmpty() }?.let { "$name: ${it.text}" } }
        println("[dialog] ${if (title.isNotEmpty()) "$title | " else ""}$message | ${buttons.joinToString(", ")}")
    }

    private fun press(dialog: AlertDialog, which: String) {
        val button = when (which) {
            "positive" -> AlertDialog.BUTTON_POSITIVE
            "negative" -> AlertDialog.BUTTON_NEGATIVE
            "neutral" -> AlertDialog.BUTTON_NEUTRAL
            else -> return println("[host] press positive, negative or neutral")
        }
        dialog.getButton(button)?.performClick() ?: println("[host] the dialog has no such button")
    }

    /** Lets the app's threads and the main looper work for [millis], then prints new dialogs. */
    private fun settle(millis: Long = 300) {
        val end = System.nanoTime() + millis * 1_000_000
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS))
            Thread.sleep(STEP_MS)
        } while (System.nanoTime() < end)
        ShadowDialog.getShownDialogs().filter { it.isShowing && printed.add(it) }.forEach { (it as? AlertDialog)?.let(::describe) }
    }

    private companion object {
        const val STEP_MS = 20L
        val HELP = """
            |{"v":1,"id":1,"method":...,"args":{...}}  a page message from the app's origin
            |post-from ORIGIN JSON   a page message from another origin
            |dialog                  show the current dialog
            |press positive|negative|neutral   press a button of the current dialog
            |back, pause, resume, reload       the back key, the activity's life, a document reload
            |pick NAME | pick | pick cancel    answer the document picker (a name, its own title, or cancel)
            |files                   the files in the picker's documents and in the downloads
            |wait MILLIS             let the app work for a while
            |advance HOURS           move the device clock on (the update check runs every 12 hours)
            |permission allow|deny   answer the install-unknown-apps settings screen
            |installer [pending|success|failure|aborted]   list committed sessions, or answer the newest
            |server other-key|own-key|release VERSION CODE   what the update server stand-in publishes
            |quit
        """.trimMargin()
    }
}
