/*
 * Unit tests for the export core without Android. ExportGate holds one export and invalidates its
 * epoch on cancel, PickerSlot holds one pending picker request, ExportCore judges a destination
 * before writing and cleans up on cancel or failed commit, ExportRecovery replays the journal of
 * open exports, and ExportNames generates and recognises report names. Entry is a fake
 * ExportDestination whose fields set each answer and which records writes, deletes and publishes.
 * names uses a generator that always returns 0, so generated names repeat and can be compared.
 */
package de.rallarix.gedaechtnistraining.export

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.ByteArrayOutputStream
import java.io.File

class ExportRulesTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun theGateHoldsOneExportPerEpoch() {
        val gate = ExportGate<String>()
        val epoch = gate.epoch()
        assertNull(gate.begin(epoch, "a"))
        // A second begin in the same epoch is busy.
        assertEquals("busy", gate.begin(epoch, "b"))
        assertEquals("a", gate.cancel())
        // After cancel the old epoch is dead: begin answers cancelled, commit fails without
        // running publish, and withCurrent skips its block.
        assertEquals("cancelled", gate.begin(epoch, "c"))
        assertFalse(gate.commit("a", epoch) { error("not published") })
        assertNull(gate.withCurrent("a", epoch) { "ran" })
        // A fresh epoch admits a new export, which commits; after the commit there is nothing left
        // to cancel.
        assertNull(gate.begin(gate.epoch(), "d"))
        assertTrue(gate.commit("d", gate.epoch()) {})
        assertNull(gate.cancel())
    }

    @Test
    fun thePickerSlotTakesOneRequest() {
        val slot = PickerSlot<String>()
        assertTrue(slot.begin("a"))
        // Only one request is held until take empties the slot; take then gives null.
        assertFalse(slot.begin("b"))
        assertEquals("a", slot.take())
        assertNull(slot.take())
    }

    private class Entry(
        var trusted: Boolean = true,
        var name: String? = "Bericht.csv",
        var size: Long? = 0,
        val app: Boolean = false,
        var deletable: Boolean = true,
    ) : ExportDestination {
        val written = ByteArrayOutputStream()
        var deleted = false
        var published = 0
        override fun trusted(id: String) = trusted
        override fun insertedByApp(id: String) = app
        override fun displayName(id: String) = name
        override fun size(id: String) = size
        override fun open(id: String) = written
        /**
         * Marks the entry deleted only when deletable, and reports that as the result.
         */
        override fun delete(id: String) = deletable.also { deleted = it }
        override fun publish(id: String) { published++ }
    }

    private val names = ExportNames { 0 }
    private val core = ExportCore(names)

    private fun process(entry: Entry, cancelAfter: Int = Int.MAX_VALUE, commits: Boolean = true): String {
        var asked = 0
        // The commit callback runs publish only when commits is true and returns that flag; the
        // cancel check turns true once it has been asked more than cancelAfter times.
        return core.process(entry, "content://x/1", "picker", names.generate("csv"), "a;b".toByteArray(), { true }, {},
            { publish -> if (commits) publish(); commits }) { ++asked > cancelAfter }.toString()
    }

    @Test
    fun coreJudgesTheEntryBeforeWriting() {
        // Untrusted, non-empty, wrong extension, and app-inserted under a foreign name: each is
        // rejected before any byte is written, and only the app-inserted entry is deleted.
        listOf(Entry(trusted = false), Entry(size = 5), Entry(name = "Bericht.exe"), Entry(name = "Bericht.csv", app = true)).forEach { entry ->
            assertEquals("target_rejected", org.json.JSONObject(process(entry)).getString("error"))
            assertEquals(0, entry.written.size())
            assertEquals(entry.app, entry.deleted)
        }
        // An app-inserted entry with the generated name and unknown size passes and is published
        // once.
        val own = Entry(name = names.generate("csv"), app = true, size = null)
        assertEquals("""{"success":true,"target":"picker","fileName":"${own.name}"}""", process(own))
        assertEquals(1, own.published)
    }

    @Test
    fun aCancelOrFailedCommitRemovesWhatWasWritten() {
        val cancelled = Entry()
        // With cancelAfter 1 the second check cancels, so the partly written entry is deleted.
        assertEquals("""{"success":false,"error":"cancelled"}""", process(cancelled, cancelAfter = 1))
        assertTrue(cancelled.deleted)
        val lost = Entry(deletable = false)
        // When the commit fails and the entry cannot be deleted, the result adds leftover true and
        // nothing is published.
        assertEquals("""{"success":false,"error":"cancelled","leftover":true}""", process(lost, commits = false))
        assertEquals(0, lost.published)
    }

    @Test
    fun recoveryRemovesWhatInterruptedExportsLeft() {
        val journal = FileExportJournal(File(folder.root, "open-exports.json"))
        val entries = mapOf("gone" to Entry(), "stuck" to Entry(deletable = false), "unpermitted" to Entry(deletable = false))
        // The first recovery only writes journal records, so its destination factory must never be
        // called.
        ExportRecovery(journal) { error("no destination needed") }.apply {
            // stuck is added twice but recovered once, and done is removed although the removal
            // names another state.
            add(OpenExport("gone", "downloads"))
            add(OpenExport("stuck", "downloads", OpenExport.WRITING))
            add(OpenExport("stuck", "downloads"))
            add(OpenExport("unpermitted", "picker", OpenExport.WRITING))
            add(OpenExport("done", "picker"))
            remove(OpenExport("done", "picker", OpenExport.WRITING))
        }
        var asked = ""
        // Each remaining record gets a destination whose delete answers from the entries map, and
        // the first letter of its target is appended to asked.
        ExportRecovery(journal) { target -> object : ExportDestination by Entry() {
            override fun delete(id: String) = entries.getValue(id).delete(id)
        }.also { asked += target[0] } }.recover()
        // Only the downloads entry that could not be deleted stays; the undeletable picker entry
        // is dropped anyway.
        assertEquals(listOf(OpenExport("stuck", "downloads")), journal.read())
        // One destination per recovered record: two downloads, then the picker.
        assertEquals("ddp", asked)
    }

    @Test
    fun reportNamesAreRecognised() {
        val generated = ExportNames().generate("pdf")
        // A name from the default generator is still recognised by names.
        assertTrue(names.isReportName(generated))
        assertEquals("Rho-Labs-Export-aaaaaaaaaa.csv", names.generate("csv"))
        // Rejected: null, a foreign name, the wrong extension and a numbered copy suffix.
        listOf(null, "Bericht.csv", "Rho-Labs-Export-aaaaaaaaaa.exe", "Rho-Labs-Export-aaaaaaaaaa (1).csv").forEach { assertFalse(names.isReportName(it)) }
    }
}
