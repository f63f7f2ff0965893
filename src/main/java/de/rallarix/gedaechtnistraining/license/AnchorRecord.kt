/*
 * Holds a six-field record, a string binding plus five integer fields, and converts it to and from
 * JSON. Reading returns null instead of throwing when any field is missing, has the wrong type or
 * is not an exact integer.
 */
package de.rallarix.gedaechtnistraining.license

import org.json.JSONException
import org.json.JSONObject
import kotlin.math.floor

data class AnchorRecord(
    val version: Long,
    val binding: String,
    val serverAt: Long,
    val offlineUntil: Long,
    val highWater: Long,
    val wallSeenAt: Long,
) {
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject()
        .put("version", version)
        .put("binding", binding)
        .put("serverAt", serverAt)
        .put("offlineUntil", offlineUntil)
        .put("highWater", highWater)
        .put("wallSeenAt", wallSeenAt)

    companion object {
        private const val MAX_SAFE = 9_007_199_254_740_991L

        // Accepts an Int, a Long, or a Double that is whole, finite and within ±MAX_SAFE; e.g.
        // 42.0 gives 42, while 42.5 and NaN give null (NaN never equals its floor), and a String
        // "42" gives null.
        private fun safeInteger(value: Any?): Long? {
            val n = when (value) {
                is Int -> value.toLong()
                is Long -> value
                is Double -> {
                    if (value != floor(value) || value.isInfinite() ||
                        Math.abs(value) > MAX_SAFE.toDouble()
                    ) {
                        null
                    } else {
                        value.toLong()
                    }
                }
                else -> null
            }
            // The final range check also bounds Int and Long input, so a Long beyond MAX_SAFE is
            // rejected too.
            return if (n != null && n in -MAX_SAFE..MAX_SAFE) n else null
        }

        fun fromJson(json: JSONObject?): AnchorRecord? {
            if (json == null) return null
            val binding = json.opt("binding") as? String
            val version = safeInteger(json.opt("version")) ?: return null
            val serverAt = safeInteger(json.opt("serverAt")) ?: return null
            val offlineUntil = safeInteger(json.opt("offlineUntil")) ?: return null
            val highWater = safeInteger(json.opt("highWater")) ?: return null
            val wallSeenAt = safeInteger(json.opt("wallSeenAt")) ?: return null
            // binding is checked last, but any failed field yields null whatever the order.
            if (binding == null) return null
            return AnchorRecord(version, binding, serverAt, offlineUntil, highWater, wallSeenAt)
        }
    }
}
