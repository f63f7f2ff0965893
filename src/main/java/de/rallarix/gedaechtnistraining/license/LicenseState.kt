/*
 * Holds one license status snapshot, with optional tier, feature, time-limit, clock and read-only
 * details. It derives pilot and demo views from timePrefix and turns the snapshot into a JSON
 * object with snake_case keys, leaving out most null fields.
 */
package de.rallarix.gedaechtnistraining.license

import org.json.JSONArray
import org.json.JSONObject

data class LicenseState(
    val state: String,
    val tier: String? = null,
    val features: List<String> = emptyList(),
    val error: String? = null,
    val licenseKey: String? = null,
    val keyId: String? = null,
    val hardwareFingerprint: String? = null,
    val issuedAt: String? = null,
    val timePrefix: String? = null,
    val pilotLastDay: String? = null,
    val pilotEnd: String? = null,
    val remainingDays: Int? = null,
    val expired: Boolean? = null,
    val offlineUntil: Long? = null,
    val reservationPending: Boolean? = null,
    val clockReason: String? = null,
    val clockResumeAt: Long? = null,
    val readOnly: Boolean = false,
    val readOnlyFeatures: List<String> = emptyList(),
    val hasStoredData: Boolean = false,
) {
    /**
     * Only the exact string "valid" counts; any other state, including a different casing, is
     * treated as not valid.
     */
    val valid: Boolean
        get() = state == "valid"

    val isPilot: Boolean
        get() = timePrefix == "pilot"

    val isDemo: Boolean
        get() = timePrefix == "demo"

    /**
     * The single remainingDays field serves both pilot and demo, so this returns it only when
     * timePrefix is "pilot" and null otherwise; demoRemainingDays does the same for "demo".
     */
    val pilotRemainingDays: Int?
        get() = remainingDays.takeIf { isPilot }

    val demoRemainingDays: Int?
        get() = remainingDays.takeIf { isDemo }

    /**
     * A null expired counts as not expired.
     */
    val demoExpired: Boolean
        get() = isDemo && expired == true

    /**
     * includeKey defaults to false, so license_key is written only when the caller asks for it.
     */
    fun toJson(includeKey: Boolean = false): JSONObject {
        val json = JSONObject().apply {
            put("state", state)
            if (includeKey) {
                licenseKey?.let { put("license_key", it) }
            }
            keyId?.let { put("key_id", it) }
            hardwareFingerprint?.let { put("hardware_fingerprint", it) }
            issuedAt?.let { put("issued_at", it) }
            // Unlike the other optional fields, tier is always present, as JSON null when missing.
            put("tier", tier ?: JSONObject.NULL)
            put("features", JSONArray(features))
            error?.let { put("error", it) }
            // Time fields are keyed by the prefix: timePrefix "demo" with remainingDays 3 gives
            // is_demo true and demo_remaining_days 3; with no prefix, none of these five keys are
            // written.
            timePrefix?.let { prefix ->
                put("is_$prefix", true)
                remainingDays?.let { put("${prefix}_remaining_days", it) }
                expired?.let { put("${prefix}_expired", it) }
                offlineUntil?.let { put("${prefix}_offline_until", it) }
                reservationPending?.let { put("${prefix}_reservation_pending", it) }
            }
            pilotLastDay?.let { put("pilot_last_day", it) }
            pilotEnd?.let { put("pilot_end", it) }
            clockReason?.let { put("clock_reason", it) }
            clockResumeAt?.let { put("clock_resume_at", it) }
            // The three read-only keys appear only when readOnly is true, so readOnlyFeatures and
            // hasStoredData are dropped otherwise.
            if (readOnly) {
                put("read_only", true)
                put("read_only_features", JSONArray(readOnlyFeatures))
                put("has_stored_data", hasStoredData)
            }
        }
        return json
    }
}
