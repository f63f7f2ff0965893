package de.rallarix.gedaechtnistraining.export

import org.json.JSONObject

/**
 * Saves an exported report once and answers through the callback on the main thread.
 */
interface ExportService {
    /** The current epoch; [cancel] starts a new one. */
    fun epoch(): Long

    fun saveExportFile(
        mimeType: String,
        extension: String,
        bytes: ByteArray,
        target: String,
        callback: (JSONObject) -> Unit,
    )

    /** Like [saveExportFile], but refused as cancelled once [epoch] is no longer current. */
    fun saveExportFileAtEpoch(
        mimeType: String,
        extension: String,
        bytes: ByteArray,
        target: String,
        epoch: Long,
        callback: (JSONObject) -> Unit,
    )

    /** Ends the running export, if any, and starts a new epoch. */
    fun cancel()

    fun close()
}
