/*
 * Collects one export's Base64 chunks into a buffer that is allocated at full size up front, and
 * decodes each chunk in place. Chunks must arrive with consecutive sequence numbers starting at
 * zero. The offset field counts the bytes written so far, and BridgeDispatcher treats the export
 * as complete only when offset equals the buffer size. The append method checks the whole chunk
 * before it writes anything, so a rejected chunk leaves offset and seq unchanged.
 */
package de.rallarix.gedaechtnistraining.bridge

class ExportTransfer(
    val generation: Long,
    val mime: String,
    val extension: String,
    val bytes: ByteArray,
) {
    var offset = 0
        private set
    var seq = 0
        private set

    fun append(encoded: String, sequence: Int) {
        require(sequence == seq) { "Ungültige Exportreihenfolge." }
        // For 64 KiB this allows 65536 / 3 = 21845 four-character groups, which is 87,380
        // characters, plus 4 more, so 87,384 in total.
        require(encoded.length <= BridgeContract.EXPORT_CHUNK_BYTES / 3 * 4 + 4) {
            "Ungültige Exportgröße."
        }
        var padding = 0
        val n = encoded.length
        if (n > 0 && encoded[n - 1] == '=') {
            padding = 1
            if (n > 1 && encoded[n - 2] == '=') padding = 2
        }
        val dataChars = n - padding
        val rem = dataChars % 4
        // Rejects a single leftover character, padding on a length that is not a multiple of four,
        // and a padding count that does not match the remainder.
        require(rem != 1 && (padding == 0 || n % 4 == 0) &&
            (padding == 0 || (padding == 1 && rem == 3) || (padding == 2 && rem == 2))) {
            "Ungültige Base64-Daten."
        }
        for (i in 0 until dataChars) require(value(encoded[i]) >= 0) { "Ungültige Base64-Daten." }
        // For example, 10 data characters give 2 full groups (6 bytes), and the remainder of 2
        // adds 1 byte, so 7 bytes in total.
        val chunkBytes = dataChars / 4 * 3 + when (rem) { 2 -> 1; 3 -> 2; else -> 0 }
        require(chunkBytes <= BridgeContract.EXPORT_CHUNK_BYTES && chunkBytes <= bytes.size - offset) {
            "Ungültige Exportgröße."
        }
        var index = 0
        while (index + 4 <= dataChars) {
            val group = (value(encoded[index]) shl 18) or (value(encoded[index + 1]) shl 12) or
                (value(encoded[index + 2]) shl 6) or value(encoded[index + 3])
            bytes[offset++] = (group ushr 16).toByte()
            bytes[offset++] = (group ushr 8).toByte()
            bytes[offset++] = group.toByte()
            index += 4
        }
        val tail = dataChars - index
        // A two-character tail carries 12 bits and yields one byte. A three-character tail carries
        // 18 bits and yields two bytes. The leftover low bits are dropped.
        if (tail >= 2) {
            val group = (value(encoded[index]) shl 12) or (value(encoded[index + 1]) shl 6) or
                if (tail == 3) value(encoded[index + 2]) else 0
            bytes[offset++] = (group ushr 10).toByte()
            if (tail == 3) bytes[offset++] = (group ushr 2).toByte()
        }
        seq++
    }

    private fun value(c: Char): Int = when (c) {
        in 'A'..'Z' -> c - 'A'
        in 'a'..'z' -> c - 'a' + 26
        in '0'..'9' -> c - '0' + 52
        '+' -> 62
        '/' -> 63
        else -> -1
    }
}
