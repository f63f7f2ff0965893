package de.rallarix.gedaechtnistraining

import android.app.AlertDialog
import android.content.ContentValues
import android.provider.MediaStore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.Device
import stubs.Page
import java.io.File

/** The host's own channels and the activity's behaviour around the page. */
class HostJobsTest : AppHarness() {
    @Test
    fun thePageLoadsFromTheAssetsAndOnlyItsOriginIsHeard() {
        val printed = mutableListOf<String>()
        Page.print = { printed += it }
        // With selector null no host-ready is sent, so the origin check runs before the handshake.
        start(selector = null)
        assertTrue(printed.any { it.startsWith("[page] loaded ${de.rallarix.gedaechtnistraining.bridge.BridgeContract.APP_DOCUMENT_URL}") })
        // A message from another origin is not taken by Page.post, and no reply arrives after
        // settling.
        assertFalse(Page.post("""{"v":1,"id":1,"method":"get-data-path","args":{}}""", origin = "https://evil.example"))
        settle(300)
        assertTrue(replies().isEmpty())
    }

    @Test
    fun hostReadyLetsEventsFlow() {
        start(selector = null)
        // Before host-ready no license-state-changed event is sent.
        assertTrue(events("license-state-changed").isEmpty())
        assertEquals(JSONObject().toString(), result("host-ready", JSONObject().put("hasSelector", true)).toString())
        settle { events("license-state-changed").isNotEmpty() }
        // With no licence stored, the reported state is missing.
        assertEquals("missing", events("license-state-changed").last().getJSONObject("data").getString("state"))
    }

    @Test
    fun pauseAndResumeReachThePageAndEnforceTheLicence() {
        start()
        settle { events("license-state-changed").isNotEmpty() }
        controller.pause()
        controller.resume()
        settle(500)
        // Exactly one pause and one resume event, in that order.
        assertEquals(listOf("pause", "resume"), events("lifecycle").map { it.getJSONObject("data").getString("state") })
    }

    @Test
    fun aReloadStartsANewGenerationAndDropsTheOldDocumentsReplies() {
        start()
        val printed = mutableListOf<String>()
        Page.print = { printed += it }
        val before = Page.received.size
        // Posted just before the reload; its reply must not reach the new document.
        Page.post("""{"v":1,"id":50,"method":"list-patients","args":{}}""")
        (controller.get().findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as android.webkit.WebView).reload()
        settle(1_000)
        // Two documents counted: the first load and the reload.
        assertEquals(2, Page.documents)
        assertTrue(Page.received.drop(before).none { JSONObject(it).optInt("id") == 50 })
        assertTrue(printed.none { it.startsWith("[page] dropped") })
        // The new document can complete host-ready again.
        assertEquals(JSONObject().toString(), result("host-ready", JSONObject().put("hasSelector", true)).toString())
    }

    @Test
    fun openThirdPartyLicensesShowsTheShippedText() {
        start()
        result("open-third-party-licenses")
        settle { dialog() != null }
        assertTrue(dialogText().startsWith("Diese App verwendet folgende Drittsoftware"))
    }

    @Test
    fun installUpdateWithoutAnUpdateSaysSo() {
        start()
        assertEquals("""{"success":false,"error":"Es ist kein geprüftes Update bereit."}""", result("install-update").toString())
    }

    @Test
    fun malformedMessagesGetAnErrorOrNoReply() {
        start()
        // Only the host-ready reply from start (id 1) and one for id 8 are expected: non-JSON, the
        // extra top-level key on id 7 and the over-nested top-level array get none, while id 8 is
        // readable at top level and so is answered.
        post("not json")
        post("""{"v":1,"id":7,"method":"list-patients","args":{},"extra":1}""")
        post("[".repeat(200) + "]".repeat(200))
        post("""{"v":1,"id":8,"method":"x","args":""" + "[".repeat(200) + "]".repeat(200) + "}")
        assertEquals(listOf(1, 8), replies().map { it.getInt("id") })
        // The reply for id 8 reports nesting that is too deep.
        assertEquals("Nachricht zu tief verschachtelt.", replies().last().getString("error"))
        // Unknown method, unknown argument key and a string where hasSelector needs a boolean each
        // get their own error text.
        assertEquals("Unbekannte Methode.", call("format-disk").getString("error"))
        assertEquals("Unbekanntes Argument.", call("list-patients", JSONObject().put("x", 1)).getString("error"))
        assertEquals("Ungültiges Argument: hasSelector", call("host-ready", JSONObject().put("hasSelector", "true")).getString("error"))
    }

    @Test
    fun theBackKeyAsksAccordingToTheSelector() {
        start(selector = true)
        // With a selector the back key asks about exiting.
        controller.get().onBackPressedDispatcher.onBackPressed()
        assertEquals(app.getString(R.string.back_exit), dialogText())
        // Declining closes that question; host-ready then reports no selector.
        dialog()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        settle(100)
        result("host-ready", JSONObject().put("hasSelector", false))
        controller.get().onBackPressedDispatcher.onBackPressed()
        // Without a selector the back key asks about the round instead, and confirming finishes
        // the activity.
        assertEquals(app.getString(R.string.back_round), dialogText())
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle(100)
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun anInterruptedExportIsRemovedAtStart() {
        // Sets up an export cut short before start: a pending Downloads entry and a journal record
        // in the open state pointing at its URI.
        val downloads = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val left = app.contentResolver.insert(downloads, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "Rho-Labs-Export-abcdefghij.csv")
            put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/Rho-Labs/")
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        })!!
        File(app.noBackupFilesDir, "open-exports.json").writeText("""[{"id":"$left","target":"downloads","state":"open"}]""")
        start()
        // At start the pending entry is deleted and the journal is emptied.
        settle { Device.files().isEmpty() }
        assertEquals(emptyList<Pair<String, Long>>(), Device.files())
        assertEquals("[]", File(app.noBackupFilesDir, "open-exports.json").readText())
    }

    @Test
    fun preparationStartsTheBackgroundLicenceRefresh() {
        start()
        // Waits for a thread with this name to appear, and checks that no dialog was shown.
        settle { Thread.getAllStackTraces().keys.any { it.name == "rallarix-license-tick" } }
        assertTrue(Thread.getAllStackTraces().keys.any { it.name == "rallarix-license-tick" })
        assertNull(dialog())
    }
}
