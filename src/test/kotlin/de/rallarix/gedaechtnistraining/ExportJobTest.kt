package de.rallarix.gedaechtnistraining

import android.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import stubs.Device
import stubs.DocumentsStandIn

/** The export channels through the activity: a report reaches the picked file or Downloads once. */
class ExportJobTest : AppHarness() {
    /**
     * A small CSV payload; its byte count is the size checked on the picked document.
     */
    private val csv = "Datum;Punkte\n2024-05-29;7\n".toByteArray()

    /** Hands the bytes over and commits them; returns the commit's message id. */
    private fun transfer(mime: String, bytes: ByteArray, target: String): Int {
        val id = (result("export-begin", JSONObject().put("mimeType", mime).put("size", bytes.size)) as JSONObject).getString("exportId")
        result("export-chunk", JSONObject().put("exportId", id).put("seq", 0).put("data", Base64.encodeToString(bytes, Base64.NO_WRAP)))
        // 900 plus the number of replies so far lies well above the small ids call hands out, and
        // differs between two commits in one test.
        val before = replies().size
        // Posted directly rather than through call, since a picker commit gets no reply until the
        // picker is answered.
        stubs.Page.post(JSONObject().put("v", 1).put("id", 900 + before).put("method", "export-commit")
            .put("args", JSONObject().put("exportId", id).put("target", target)).toString())
        settle(500)
        return 900 + before
    }

    private fun answer(id: Int): JSONObject {
        // Waits for the commit's reply and returns its result object; ok is not checked here.
        settle { replies().any { it.getInt("id") == id } }
        return replies().first { it.getInt("id") == id }.getJSONObject("result")
    }

    @Test
    fun aReportLandsInThePickedDocumentOrInDownloads() {
        seed("patients/_default/sessions.json", "[]")
        start()
        val picked = transfer("text/csv; charset=utf-8", csv, "picker")
        DocumentsStandIn.answerPicker(controller.get(), "Bericht.csv")
        // The picked document receives the CSV under the name the picker returned.
        assertEquals("""{"success":true,"target":"picker","fileName":"Bericht.csv"}""", answer(picked).toString())
        val downloaded = answer(transfer("application/pdf", "%PDF-1.4\n".toByteArray(), "downloads"))
        assertEquals(true, downloaded.getBoolean("success"))
        assertEquals(
            listOf("documents/Bericht.csv" to csv.size.toLong(), "media/Download/Rho-Labs/${downloaded.getString("fileName")}" to 9L),
            Device.files(),
        )
    }

    @Test
    fun aCancelledPickerAndAStaleExportWriteNothing() {
        seed("patients/_default/sessions.json", "[]")
        start()
        val picked = transfer("text/csv", csv, "picker")
        DocumentsStandIn.answerPicker(controller.get(), null)
        // Cancelling the picker yields a cancelled error.
        assertEquals("""{"success":false,"error":"cancelled"}""", answer(picked).toString())
        // An unknown export id is refused at commit, and neither case writes a file.
        val stale = call("export-commit", JSONObject().put("exportId", "nicht-da").put("target", "downloads"))
        assertEquals("Export nicht gefunden.", stale.getString("error"))
        assertEquals(emptyList<Pair<String, Long>>(), Device.files())
    }

    @Test
    fun exportNeedsStoredDataInReadOnlyMode() {
        start()
        // No data is seeded here, so begin is refused in read-only mode.
        val refused = call("export-begin", JSONObject().put("mimeType", "text/csv").put("size", 3))
        assertFalse(refused.getBoolean("ok"))
        assertEquals("Gültige Lizenz erforderlich.", refused.getString("error"))
    }
}
