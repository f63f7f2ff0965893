/*
 * Covers the licence methods through the activity while no licence is stored and none can be
 * activated. The state tests check what the page learns in that missing state: read-only, whether
 * data is stored, and no key in the state. The activation test walks keys that fail at successive
 * stages, from empty through a missing separator to a bad signature, and confirms the state stays
 * missing. The remaining tests check the answers that validate, deactivate, demo status, tier and
 * partner code give in that state.
 */
package de.rallarix.gedaechtnistraining

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The licence channels through the activity; no valid licence can be made, so state is missing. */
class LicenceJobsTest : AppHarness() {
    @Test
    fun safeStorageWorksThroughTheKeystore() {
        start()
        assertEquals(true, (result("license-check-safe-storage") as JSONObject).getBoolean("available"))
    }

    @Test
    fun stateIsMissingAndReadOnlyWithoutTheKey() {
        seed("patients/_default/sessions.json", "[]")
        start()
        val state = (result("license-get-state") as JSONObject).getJSONObject("state")
        assertEquals("missing", state.getString("state"))
        assertTrue(state.getBoolean("read_only"))
        assertTrue(state.getBoolean("has_stored_data"))
        // The state carries no license_key field.
        assertFalse(state.has("license_key"))
    }

    @Test
    fun activationRefusesEmptyMalformedAndForgedKeys() {
        start()
        fun activate(key: String) = (result("license-activate", JSONObject().put("licenseKey", key)) as JSONObject)
        // A space plus a zero-width space is treated as no key at all.
        assertEquals("Kein gültiger Lizenzschlüssel angegeben.", activate(" \u200B ").getString("error"))
        assertEquals("Ungültiges Key-Format: kein Trennzeichen gefunden.", activate("ABC").getString("error"))
        // A dotted three-part key passes the format check but fails signature verification.
        assertEquals("Lizenzschlüssel-Signatur ist ungültig.", activate("RL1.abc.def").getString("error"))
        assertEquals("missing", (result("license-get-state") as JSONObject).getJSONObject("state").getString("state"))
    }

    @Test
    fun validateAndDeactivateAreRefusedWithoutALicence() {
        start()
        assertEquals("Keine gültige Lizenz vorhanden.", (result("license-validate") as JSONObject).getString("error"))
        val deactivate = result("license-deactivate") as JSONObject
        assertFalse(deactivate.getBoolean("success"))
        // Without a licence deactivation fails both locally and at the server.
        assertFalse(deactivate.getBoolean("serverDeactivated"))
    }

    @Test
    fun demoTierAndPartnerCodeAnswerForTheReadOnlyState() {
        start()
        // The read-only state reports no demo, not expired and zero days left.
        assertEquals("""{"is_demo":false,"expired":false,"remaining_days":0}""", result("license-demo-status").toString())
        val tier = result("license-get-tier") as JSONObject
        // tier is present as JSON null, not absent.
        assertEquals(JSONObject.NULL, tier.get("tier"))
        assertEquals("""["multiProfile","statistics","export"]""", tier.getJSONArray("features").toString())
        assertFalse((result("partner-get-code") as JSONObject).getBoolean("success"))
    }
}
