/*
 * Unit tests for the bridge helpers without the activity: MessageGuard's nesting-depth check and
 * top-level id scan on raw text, ExportTransfer's ordered Base64 chunk decoding into a fixed
 * buffer, and normalizeMime's reduction of mime types to csv or pdf.
 */
package de.rallarix.gedaechtnistraining.bridge

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class BridgeRulesTest {
    @Test
    fun depthCountsOnlyBracketsOutsideStrings() {
        // 128 nested brackets pass and 129 fail, so the limit is 128 levels; brackets inside a
        // string, even one holding an escaped quote, are not counted.
        assertFalse(MessageGuard.tooDeep("[".repeat(128) + "]".repeat(128)))
        assertTrue(MessageGuard.tooDeep("[".repeat(129)))
        assertFalse(MessageGuard.tooDeep("{\"a\":\"" + "[".repeat(500) + "\\\"\"}"))
    }

    @Test
    fun topLevelIdSkipsNestedIdsAndRefusesNonIntegers() {
        // The id nested in args is skipped; a string id, zero, or an id placed after a
        // 1100-character string all give null.
        assertEquals(7, MessageGuard.topLevelId("""{"args":{"id":3},"id":7}"""))
        assertNull(MessageGuard.topLevelId("""{"id":"7"}"""))
        assertNull(MessageGuard.topLevelId("""{"id":0}"""))
        assertNull(MessageGuard.topLevelId("""{"x":"${"a".repeat(1100)}","id":7}"""))
    }

    @Test
    fun transferDecodesChunksInOrderOnly() {
        // Transfer id 1 with a five-byte buffer.
        val transfer = ExportTransfer(1, "text/csv", "csv", ByteArray(5))
        // seq must equal the next expected value, starting at 0; after two chunks the buffer holds
        // 5 bytes and seq is 2, so a further chunk with the right seq still overflows and is
        // refused.
        assertThrows(IllegalArgumentException::class.java) { transfer.append("YWI=", 1) }
        transfer.append("YWI=", 0)
        transfer.append("Y2Rl", 1)
        assertArrayEquals("abcde".toByteArray(), transfer.bytes)
        assertEquals(2, transfer.seq)
        assertThrows(IllegalArgumentException::class.java) { transfer.append("YQ==", 2) }
    }

    @Test
    fun transferRefusesMalformedBase64WithoutWriting() {
        val transfer = ExportTransfer(1, "text/csv", "csv", ByteArray(8))
        // Every malformed input is refused, and offset and seq stay 0, so no byte was written.
        listOf("Y", "YW=", "YWJ=x", "YW I", "YWJj=").forEach { bad ->
            assertThrows(bad, IllegalArgumentException::class.java) { transfer.append(bad, 0) }
        }
        assertEquals(0, transfer.offset)
        assertEquals(0, transfer.seq)
    }

    @Test
    fun mimeTypesNormaliseToCsvAndPdfOnly() {
        // Case, surrounding spaces and parameters are dropped; any type other than csv or pdf
        // throws IllegalStateException.
        assertEquals("text/csv" to "csv", normalizeMime(" Text/CSV ; charset=utf-8"))
        assertEquals("application/pdf" to "pdf", normalizeMime("application/PDF"))
        assertThrows(IllegalStateException::class.java) { normalizeMime("image/png") }
    }
}
