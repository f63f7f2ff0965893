/*
 * Checks FileProfileRepository on files in a temporary folder. It covers how profile names are
 * normalized and mapped to folders, the refusal of symbolic links, damaged files being reported
 * and left alone, concurrent saves all landing, and the checks on sessions and ablauf results.
 * SessionLimits and JsText are checked directly.
 */
package de.rallarix.gedaechtnistraining.storage

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.nio.file.Files

class StorageRulesTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Lazy, because TemporaryFolder has no root until its rule runs, which is after the instance's
     * fields are set.
     */
    private val base by lazy { folder.newFolder("files") }
    private val repo by lazy { FileProfileRepository(base) }

    /**
     * Builds an ablauf result with adjustable profileId, completedSteps and totalSteps; the
     * defaults give a valid one.
     */
    private fun result(profileId: String = "_default", completed: Int = 1, total: Int = 2) = JSONObject(
        """{"id":"r","profileId":"$profileId","templateName":"T","startedAt":1,"endedAt":2,"completed":true,
           "completedSteps":$completed,"totalSteps":$total,"stepResults":[{"gameKey":"zahlen","mode":"rounds","targetValue":1,"actualDurationMs":5}]}""",
    )

    @Test
    fun profileIdsAreTrimmedLikeJavaScriptAndComposed() {
        // The leading BOM and space and the trailing U+2028 are trimmed as JavaScript trim does,
        // and e plus a combining diaeresis is composed into one character.
        assertEquals("Zoë", repo.normalizeProfileId("\uFEFF Zoe\u0308\u2028"))
        // Refused: null, a number, text that trims to empty (a no-break space counts as
        // whitespace), a control character, and 201 characters.
        listOf(null, 5, " \u00A0", "a\u0001b", "x".repeat(201)).forEach { bad ->
            assertThrows(bad.toString(), IllegalArgumentException::class.java) { repo.normalizeProfileId(bad) }
        }
    }

    @Test
    fun newProfilesAreCreatedHashedAndOnlyWhenWriting() {
        // Reading an unknown profile throws; only a writing call creates it. The decomposed
        // spelling then finds the same profile, so there is one entry under .profiles-v2, and the
        // list shows the name as given.
        assertThrows(IllegalStateException::class.java) { repo.resolveProfile("Zoë", false) }
        repo.resolveProfile("Zoë", true)
        repo.resolveProfile("Zoe\u0308".let(repo::normalizeProfileId), false)
        assertEquals(1, File(base, "patients/.profiles-v2").list()!!.size)
        assertEquals("""["Zoë"]""", repo.listPatients().toString())
    }

    @Test
    fun symbolicLinksAreRefused() {
        val outside = folder.newFolder("outside")
        File(base, "patients").mkdirs()
        // A link inside patients is left out of the list, and a linked ablauf folder makes loading
        // throw.
        Files.createSymbolicLink(File(base, "patients/evil").toPath(), outside.toPath())
        assertEquals("[]", repo.listPatients().toString())
        Files.createSymbolicLink(File(base, "trainingsablaeufe").toPath(), outside.toPath())
        assertThrows(IllegalStateException::class.java) { repo.loadAblaufTemplates(null) }
    }

    @Test
    fun aDamagedFileIsReportedOnLoadAndNeverOverwritten() {
        // Text after the JSON array makes the file damaged. Loading yields an empty list and one
        // warning, draining empties the warnings, and a later save fails rather than overwrite the
        // file.
        val damaged = File(base, "patients/_default/sessions-2024.json").apply { parentFile.mkdirs(); writeText("[{\"id\":1}] x") }
        assertEquals("[]", repo.loadSessions("_default").toString())
        assertEquals("""[{"kind":"sessions","files":1}]""", repo.drainLoadWarnings().toString())
        assertEquals("[]", repo.drainLoadWarnings().toString())
        val saved = repo.saveSession("_default", JSONObject().put("id", "n").put("timestamp", "2024-03-01")) as JSONObject
        assertFalse(saved.getBoolean("success"))
        assertEquals("[{\"id\":1}] x", damaged.readText())
    }

    @Test
    fun sessionsSavedAtTheSameTimeAreAllKept() {
        repo.resolveProfile("_default", true)
        (1..4).map { worker ->
            Thread {
                repeat(10) { repo.saveSession("_default", JSONObject().put("id", "s$worker-$it").put("timestamp", "2024-03-01")) }
            }.apply { start() }
        }.forEach(Thread::join)
        assertEquals(40, (repo.loadSessions("_default") as JSONArray).length())
    }

    @Test
    fun sessionsOverTheLimitsAreRefusedDepthFirst() {
        var deep = JSONObject()
        // 40 levels of nesting plus an oversized string break both limits, but the depth violation
        // is the one reported.
        repeat(40) { deep = JSONObject().put("n", deep) }
        deep.put("big", "x".repeat(SessionLimits.MAX_BYTES))
        assertEquals(SessionLimits.TOO_DEEP, SessionLimits.violation(deep))
        // ä takes two bytes in UTF-8, so MAX_BYTES / 2 of them already fill MAX_BYTES, and the key
        // and quotes push past the limit.
        assertEquals(SessionLimits.TOO_LARGE, SessionLimits.violation(JSONObject().put("big", "ä".repeat(SessionLimits.MAX_BYTES / 2))))
        assertEquals(null, SessionLimits.violation(JSONObject().put("a", JSONArray().put(1))))
    }

    @Test
    fun ablaufResultsAreValidatedBeforeSaving() {
        assertTrue((repo.saveAblaufResult("_default", result()) as JSONObject).getBoolean("success"))
        // completedSteps 3 above totalSteps 2, and a profileId other than the target profile, are
        // refused, so only the first result is stored.
        assertFalse((repo.saveAblaufResult("_default", result(completed = 3)) as JSONObject).getBoolean("success"))
        assertFalse((repo.saveAblaufResult("_default", result(profileId = "anna")) as JSONObject).getBoolean("success"))
        assertEquals(1, (repo.loadAblaufResults("_default") as JSONArray).length())
    }

    @Test
    fun javaScriptTruthiness() {
        // Falsy as in JavaScript: null, JSON null, false, 0, 0.0, NaN and the empty string. The
        // string "0", an empty object and −0.5 are truthy.
        listOf(null, JSONObject.NULL, false, 0, 0.0, Double.NaN, "").forEach { assertFalse(it.toString(), JsText.truthy(it)) }
        listOf(true, 1, "0", JSONObject(), -0.5).forEach { assertTrue(it.toString(), JsText.truthy(it)) }
    }
}
