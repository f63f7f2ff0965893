/*
 * Tests the patient-data methods of the host over the message channel, working on files seeded in
 * the app's private storage before the activity starts. seedProfiles writes a default profile with
 * two session files that share session b, a second profile whose only session file is cut-off
 * JSON, a global and a profile template, and two run results. The tests then check listing,
 * merging and sorting, warnings for damaged files, refused saves in read-only mode, deletion, and
 * the order of templates, each against those seeded files.
 */
package de.rallarix.gedaechtnistraining

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

/** The data channels through the activity, in read-only mode on profile data already stored. */
class DataJobsTest : AppHarness() {
    private val profile = "patients/_default"

    private fun seedProfiles() {
        // Session b has a numeric timestamp and session a a startedAt date string; b also appears
        // in sessions-2024.json on the next line.
        seed("$profile/sessions.json", """[{"id":"b","timestamp":2000000000000},{"id":"a","startedAt":"2023-05-01"}]""")
        seed("$profile/sessions-2024.json", """[{"id":"b","timestamp":2000000000000},{"id":"c","timestamp":1}]""")
        // Cut off inside the first object, so this file cannot be parsed; the load for anna is
        // expected to warn about one damaged file.
        seed("patients/anna/sessions-2025.json", """[{"id":"x",""")
        seed("$profile/ablauf-templates.json", """[{"id":"t2","scope":"profile","profileId":"_default"}]""")
        seed("trainingsablaeufe/templates.json", """[{"id":"t1","scope":"global","profileId":null}]""")
        // r1 ends after it starts and has one step; r2 has endedAt 1 below startedAt 5 and no
        // steps, and only r1 is expected back from load-ablauf-results.
        seed("$profile/ablauf-results.json", """[{"id":"r1","profileId":"_default","templateName":"Morgen","startedAt":1,"endedAt":2,
            "completed":true,"completedSteps":1,"totalSteps":1,"stepResults":[{"gameKey":"zahlen","mode":"rounds","targetValue":3,"actualDurationMs":9}]},
            {"id":"r2","profileId":"_default","templateName":"Abend","startedAt":5,"endedAt":1,"completed":true,"completedSteps":0,"totalSteps":0,"stepResults":[]}]""")
    }

    /**
     * Casts the result to JSONArray and collects each object's id in order; any other result type
     * throws ClassCastException.
     */
    private fun ids(array: Any?) = (array as JSONArray).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("id") } }

    @Test
    fun listPatientsShowsTheStoredProfiles() {
        seedProfiles()
        start()
        // Both names come only from the folders under patients that the seed calls created.
        assertEquals("""["_default","anna"]""", result("list-patients").toString())
    }

    @Test
    fun loadSessionsMergesSortsAndWarnsOfDamagedFiles() {
        seedProfiles()
        start()
        // Expected order c (timestamp 1), a (2023-05-01), b (timestamp 2000000000000); b sits in
        // two files but is listed once.
        assertEquals(listOf("c", "a", "b"), ids(result("load-sessions", JSONObject().put("patientId", "_default"))))
        val damaged = call("load-sessions", JSONObject().put("patientId", "anna"))
        // The reply for anna carries a warnings array counting one unreadable sessions file.
        assertEquals("""[{"kind":"sessions","files":1}]""", damaged.getJSONArray("warnings").toString())
        // A patient with no folder gives ok false.
        assertFalse(call("load-sessions", JSONObject().put("patientId", "niemand")).getBoolean("ok"))
    }

    @Test
    fun savingIsRefusedWithoutAValidLicence() {
        seedProfiles()
        start()
        val session = call("save-session", JSONObject().put("patientId", "_default").put("session", JSONObject().put("id", "n")))
        val template = call("save-ablauf-template", JSONObject().put("template", JSONObject().put("id", "t9").put("scope", "global")))
        val run = call("save-ablauf-result", JSONObject().put("profileId", "_default").put("result", JSONObject().put("id", "r9")))
        // Each refusal has ok false and an error starting with the read-only licence tag.
        listOf(session, template, run).forEach {
            assertFalse(it.getBoolean("ok"))
            assertTrue(it.getString("error").startsWith("[LIZENZ_LESEMODUS]"))
        }
        // Loading again still gives the three seeded sessions, so the refused save wrote nothing.
        assertEquals(listOf("c", "a", "b"), ids(result("load-sessions", JSONObject().put("patientId", "_default"))))
    }

    @Test
    fun clearPatientSessionsRemovesSessionAndResultFiles() {
        seedProfiles()
        start()
        assertEquals(true, (result("clear-patient-sessions", JSONObject().put("patientId", "_default")) as JSONObject).getBoolean("success"))
        // Only the template file is left; both session files and ablauf-results.json are removed.
        assertEquals(listOf("ablauf-templates.json"), File(app.filesDir, profile).list()!!.toList())
    }

    @Test
    fun deletePatientDataRemovesTheProfile() {
        seedProfiles()
        start()
        assertEquals(true, (result("delete-patient-data", JSONObject().put("patientId", "_default")) as JSONObject).getBoolean("success"))
        assertFalse(File(app.filesDir, profile).exists())
        // After the deletion only anna is listed.
        assertEquals("""["anna"]""", result("list-patients").toString())
    }

    @Test
    fun dataPathNamesThePrivateStorage() {
        start()
        // Only the prefix of the German description is checked, not the path after it.
        assertTrue((result("get-data-path") as String).startsWith("Privater Speicher der App"))
    }

    @Test
    fun templatesLoadGlobalFirstAndDeleteFromTheProfile() {
        seedProfiles()
        start()
        // Without profileId only the global t1 loads; with one, the global template comes first,
        // then the profile's t2.
        assertEquals(listOf("t1"), ids(result("load-ablauf-templates")))
        assertEquals(listOf("t1", "t2"), ids(result("load-ablauf-templates", JSONObject().put("profileId", "_default"))))
        // Deleting by id, scope and profile leaves only the global template.
        result("delete-ablauf-template", JSONObject().put("templateId", "t2").put("scope", "profile").put("profileId", "_default"))
        assertEquals(listOf("t1"), ids(result("load-ablauf-templates", JSONObject().put("profileId", "_default"))))
    }

    @Test
    fun ablaufResultsLoadValidOnly() {
        seedProfiles()
        start()
        assertEquals(listOf("r1"), ids(result("load-ablauf-results", JSONObject().put("profileId", "_default"))))
    }
}
