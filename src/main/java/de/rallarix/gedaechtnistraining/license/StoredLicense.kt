package de.rallarix.gedaechtnistraining.license

import org.json.JSONObject

/**
 * Gespeicherte Lizenzdaten: `license_key` und `hardware_fingerprint`.
 */
data class StoredLicense(
    val licenseKey: String?,
    val hardwareFingerprint: String?,
) {
    companion object {
        // `as? String` statt `optString`: fehlende oder nicht-String-Werte
        // (auch `JSONObject.NULL`) werden zu null statt zu `"null"`.
        fun fromJson(json: JSONObject?): StoredLicense? {
            // A null object yields null, but an object lacking both fields yields a StoredLicense
            // with both values null.
            json ?: return null
            return StoredLicense(
                licenseKey = json.opt("license_key") as? String,
                hardwareFingerprint = json.opt("hardware_fingerprint") as? String,
            )
        }
    }
}
