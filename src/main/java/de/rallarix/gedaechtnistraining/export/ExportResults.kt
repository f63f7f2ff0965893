package de.rallarix.gedaechtnistraining.export

import org.json.JSONObject

/**
 * Replies of an export. The codes are busy, too_large, cancelled, target_rejected and
 * write_failed.
 */
object ExportResults {
    fun success(target: String, fileName: String?): JSONObject =
        JSONObject().put("success", true).put("target", target).put("fileName", fileName ?: JSONObject.NULL)

    /** [leftover]: a written entry may have been left behind. */
    fun error(code: String, leftover: Boolean = false): JSONObject =
        JSONObject().put("success", false).put("error", code).apply { if (leftover) put("leftover", true) }
}
