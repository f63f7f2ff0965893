package de.rallarix.gedaechtnistraining.license

import java.io.IOException
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import org.json.JSONObject

/**
 * Sealed production [LicenseStorage].
 *
 * license.enc is AAD-bound to the license file-name string. A transient
 * read failure is retried and never discards; a permanently unusable
 * container (SealerException.permanent) makes the licence unreadable.
 * Only when the probe confirms that the sealer itself still works is the
 * unreadable container discarded, together with the keystore anchors
 * ([discarded] is set).
 *
 * A discard only tears down the state it read itself: it runs under the
 * same lock as every write/clear and is skipped when a newer generation or
 * a different container state exists.
 */
class FileLicenseStorage(
    private val store: SealedFileStore,
    private val sealer: Sealer,
) : LicenseStorage {

    private val anchors = AnchorVault(store)
    override val vault: TimeVault = anchors

    /**
     * Volatile, so licenseDiscarded reflects a discard on other threads without taking the lock.
     */
    @Volatile
    private var discarded = false
    override val licenseDiscarded: Boolean get() = discarded

    /**
     * Mutation generation, bumped under [mutation] before AND after
     * every write/clear. A discard holding an older generation may never
     * throw away a newer one.
     */
    private val generation = AtomicLong()

    /** Serialises mutation generation + the matching container operation. */
    private val mutation = ReentrantLock()

    /** Cache keyed by generation and the file's length+lastModified. */
    private class Cached(
        val generation: Long,
        val length: Long,
        val modified: Long,
        val text: String,
    )

    /**
     * Always replaced as a whole, never mutated, so readers see either null or a complete entry.
     */
    @Volatile
    private var cache: Cached? = null

    override fun isAvailable(): Boolean {
        return try {
            // A "success" that does not round-trip the marker must fail
            // closed, not report availability.
            val marker = ByteArray(16) { it.toByte() }
            val aad = PROBE_AAD.toByteArray(Charsets.UTF_8)
            val plain = sealer.open(sealer.seal(marker, aad), aad)
            plain.contentEquals(marker)
        } catch (e: Exception) {
            false
        }
    }

    override fun readLicense(): JSONObject? {
        var attempt = 0
        // Only an IOException uses up an attempt. Every other outcome returns, so this does at
        // most READ_ATTEMPTS reads.
        while (attempt < READ_ATTEMPTS) {
            // Taken before the fingerprint. A write or clear that starts afterwards changes the
            // generation, which blocks both caching and discarding for this read.
            val stamp = generation.get()
            var signature: Pair<Long, Long>? = null
            try {
                signature = store.fingerprintOf(LICENSE_FILE)
                signature ?: return null // missing: fresh install
                // Reused only if the generation, length and lastModified all match. A write bumps
                // the generation, and replacing the file changes the signature.
                val text = cache
                    ?.takeIf { it.generation == stamp && it.length == signature.first && it.modified == signature.second }
                    ?.text
                    ?: run {
                        val plaintext = store.read(LICENSE_FILE, LICENSE_AAD)
                            ?: return null // vanished between fingerprint and read
                        String(plaintext, Charsets.UTF_8).also {
                            // Only a stamp unchanged across the whole read may be cached.
                            if (generation.get() == stamp) {
                                cache = Cached(stamp, signature.first, signature.second, it)
                            }
                        }
                    }
                return JSONObject(text)
            } catch (e: SealerException) {
                // The signature is null when fingerprintOf itself failed. Then there is no state
                // to compare, so nothing is discarded.
                if (e.permanent && signature != null) discardUnusable(stamp, signature)
                return null
            } catch (e: IOException) {
                attempt++ // transient: retried, never discarded
                continue
            } catch (e: Exception) {
                // Also catches a JSONException from unparsable text.
                return null // malformed content: nothing deleted
            }
        }
        return null
    }

    @Throws(SealerException::class, IOException::class)
    override fun writeLicense(state: JSONObject) {
        mutation.withLock {
            // Bumped before and after, so a read stamped before or during the write sees a
            // different generation later. It then neither caches nor discards.
            generation.incrementAndGet()
            try {
                store.write(LICENSE_FILE, LICENSE_AAD, state.toString().toByteArray(Charsets.UTF_8))
                // A successful write clears a previous discard.
                discarded = false
            } finally {
                // In finally, so a failed write still invalidates the cache.
                cache = null
                generation.incrementAndGet()
            }
        }
    }

    @Throws(IOException::class)
    override fun clearLicense() {
        mutation.withLock {
            generation.incrementAndGet()
            try {
                store.delete(LICENSE_FILE)
            } finally {
                cache = null
                generation.incrementAndGet()
            }
        }
    }

    /**
     * Discard the licence container only when the probe confirms that the
     * sealer works (so the container itself is broken), and only if no
     * write/clear and no new container state happened since the failing
     * read ([stamp]/[signature]).
     */
    private fun discardUnusable(stamp: Long, signature: Pair<Long, Long>) {
        mutation.withLock {
            // Cheap checks come first and the sealing probe last. Each early return leaves the
            // file, the anchors and the flags untouched.
            if (generation.get() != stamp) return
            if (store.fingerprintOf(LICENSE_FILE) != signature) return
            // If the sealer itself fails, the container is not at fault and is kept.
            if (!isAvailable()) return
            generation.incrementAndGet()
            try {
                // Mark first, then delete.
                discarded = true
                try {
                    store.delete(LICENSE_FILE)
                } catch (e: Exception) {
                    // Container stays broken: the next readLicense discards again.
                }
                // Anchor cleanup stays under this same lock so it cannot remove
                // the anchor of a racing new activation.
                anchors.discardUnusable()
            } finally {
                cache = null
                generation.incrementAndGet()
            }
        }
    }

    companion object {
        const val LICENSE_FILE = "license.enc"
        /**
         * The file name is part of the AAD, so a container opened under different AAD does not
         * open.
         */
        private val LICENSE_AAD = "acmesoft-license|v1|$LICENSE_FILE".toByteArray(Charsets.UTF_8)
        /**
         * Differs from the licence AAD, so probe data is sealed under separate associated data.
         */
        private const val PROBE_AAD = "acmesoft-license|v1|probe"
        private const val READ_ATTEMPTS = 3
    }
}
