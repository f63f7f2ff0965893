/*
 * Stores one sealed JSON document per binding in a SealedFileStore and turns store and sealer
 * failures into ClockException. Each binding becomes both a file name and the AAD for every store
 * call, so read, write and discardUnusable must build both the same way. discardUnusable scans the
 * store and deletes only files whose opening fails permanently.
 */
package de.rallarix.gedaechtnistraining.license

import org.json.JSONObject
import java.io.IOException

class AnchorVault(private val store: SealedFileStore) : TimeVault {

    private companion object {
        val BINDING = Regex("[a-f0-9]{64}")
        val ANCHOR_FILE = Regex("anchor-([a-f0-9]{64})\\.enc")
    }

    @Throws(ClockException::class)
    private fun name(binding: String): String {
        // The binding must be exactly 64 lowercase hex characters; anything else fails before the
        // store is touched, which keeps every written name matching ANCHOR_FILE.
        if (!BINDING.matches(binding)) throw ClockException(HostMessages.TIME_PROOF_UNAVAILABLE.text)
        return "anchor-$binding.enc"
    }

    /**
     * Embeds the binding, so content stored under one binding is opened with a different AAD under
     * any other.
     */
    private fun aad(binding: String): ByteArray =
        "rallarix-license|v1|anchor|$binding".toByteArray(Charsets.UTF_8)

    // Sealer-Fehler werden nach nicht verfügbar bzw. unlesbar unterschieden; der gespeicherte Stempel bleibt dabei unberührt.
    @Throws(ClockException::class)
    override fun read(binding: String): JSONObject? {
        val name = name(binding)
        val bytes = try {
            store.read(name, aad(binding))
        } catch (e: SealerException) {
            throw ClockException(
                (if (e.unavailable) HostMessages.TIME_PROOF_UNAVAILABLE else HostMessages.TIME_PROOF_UNREADABLE).text,
            )
        } catch (e: IOException) {
            throw ClockException(HostMessages.TIME_PROOF_UNREADABLE.text)
        }

        // A null from the store is passed on as null; only bytes that fail to parse as a JSON
        // object raise an error.
        if (bytes == null) return null
        return try {
            JSONObject(String(bytes, Charsets.UTF_8))
        } catch (e: Exception) {
            throw ClockException(HostMessages.TIME_PROOF_UNREADABLE.text)
        }
    }

    /**
     * Verwirft nachweislich dauerhaft unlesbare Stempel.
     *
     * @return die Zahl der gelöschten Stempel.
     */
    fun discardUnusable(): Int {
        var discarded = 0
        for (file in store.names()) {
            val match = ANCHOR_FILE.matchEntire(file) ?: continue
            val binding = match.groupValues[1]
            // Gelöscht wird nur, wenn das Öffnen dauerhaft scheitert und sich die Datei
            // zwischen Prüfung und Löschen nicht verändert hat.
            val before = store.fingerprintOf(file)
            // A successful read means the file is usable and is kept; only
            // SealerException.permanent marks it for deletion.
            val dauerhaft = try {
                store.read(file, aad(binding))
                false
            } catch (e: SealerException) {
                e.permanent
            } catch (e: IOException) {
                // Lesefehler gelten nicht als dauerhafter Defekt.
                false
            }
            if (dauerhaft && store.fingerprintOf(file) == before) {
                try {
                    store.delete(file)
                    discarded += 1
                } catch (_: IOException) {
                    // bleibt erhalten
                }
            }
        }
        return discarded
    }

    @Throws(ClockException::class)
    override fun write(binding: String, value: JSONObject) {
        val name = name(binding)
        // Any failure while writing, sealing included, is reported as unavailable, never as
        // unreadable.
        try {
            store.write(name, aad(binding), value.toString().toByteArray(Charsets.UTF_8))
        } catch (e: Exception) {
            throw ClockException(HostMessages.TIME_PROOF_UNAVAILABLE.text)
        }
    }
}
