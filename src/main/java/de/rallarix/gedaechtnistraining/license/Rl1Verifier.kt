/*
 * Checks RL1 license keys offline. verify rejects null or over-long input and caches each result
 * by key string. verifyUncached splits the key at its last dot, checks the Ed25519 signature over
 * the payload with the built-in public key, and only then parses the dash-separated payload
 * fields. The cache is only touched inside synchronized blocks on itself.
 */
package de.rallarix.gedaechtnistraining.license

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * RL1-Verifier (Signatur-Prüfung offline).
 *
 * Format: `payload.signature`, getrennt am letzten Punkt; die Signatur ist Ed25519
 * über die UTF-8-Bytes des Payloads.
 */
class Rl1Verifier(
    private val publicKeyB64: String = "1wNF9LxIlz3oCnzFV5W6PZtmOdjswcS15TiTi2/EFjc=",
) {
    // LRU-Cache der Prüfergebnisse, max. 4 Einträge.
    private val cache =
        object : LinkedHashMap<String, Rl1Result>(8, 0.75f, true) {
            // The map is in access order, so reads move an entry to the end; after the fifth
            // distinct key is inserted, the least recently used one is evicted.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Rl1Result>?): Boolean = size > 4
        }

    fun verify(keyString: String?): Rl1Result {
        if (keyString == null || keyString.length > 1024) {
            return Rl1Result(false, "Ungültiger Lizenzschlüssel.")
        }
        // Rejections are cached as well, so a repeated bad key is answered without checking it
        // again.
        synchronized(cache) { cache[keyString]?.let { return it } }
        val result = verifyUncached(keyString)
        // The lock is not held during verification, so two threads may both compute the same key;
        // the later store simply overwrites the earlier one.
        synchronized(cache) { cache[keyString] = result }
        return result
    }

    private fun verifyUncached(keyString: String): Rl1Result {
        val idx = keyString.lastIndexOf('.')
        if (idx == -1) return Rl1Result(false, "Ungültiges Key-Format: kein Trennzeichen gefunden.")
        val payloadPart = keyString.substring(0, idx)
        val sigB64 = keyString.substring(idx + 1)
        val sigBytes = nodeBase64Decode(sigB64)

        // Ein ungültiger eingebauter Public Key wird als interner Fehler gemeldet.
        val publicKey =
            try {
                Ed25519PublicKeyParameters(nodeBase64Decode(publicKeyB64), 0)
            } catch (_: Exception) {
                return Rl1Result(false, "Interner Fehler: Public Key ungültig.")
            }

        // Jede Exception bei der Signaturprüfung zählt als ungültige Signatur.
        val signatureOk =
            try {
                val message = payloadPart.toByteArray(Charsets.UTF_8)
                val signer = Ed25519Signer()
                signer.init(false, publicKey)
                signer.update(message, 0, message.size)
                signer.verifySignature(sigBytes)
            } catch (_: Exception) {
                false
            }
        if (!signatureOk) return Rl1Result(false, "Lizenzschlüssel-Signatur ist ungültig.")

        // Example: "RL1-T-I-ab-cd" gives five parts; tier "T", issuedAt "I", and parts from index
        // 3 rejoin to "ab-cd".
        val parts = payloadPart.split("-")
        if (parts.size < 4) return Rl1Result(false, "Payload-Format ungültig.")
        val version = parts[0]
        if (version != "RL1") return Rl1Result(false, "Unbekannte Key-Version: $version")
        val tier = parts[1]
        if (!TIER_MAP.containsKey(tier)) return Rl1Result(false, "Unbekannter Tier-Code: $tier")
        val issuedAt = parts[2]
        // parts[3..] wieder mit "-" zusammengefügt, da der Base64-Teil selbst "-" enthalten kann.
        val unsignedB64 = parts.drop(3).joinToString("-")
        val unsignedJson = String(nodeBase64Decode(unsignedB64), Charsets.UTF_8)
        // The date check uses the decoded JSON, not the issuedAt field.
        if (Rl1Dates.parseIssuedAt(unsignedJson) == null) {
            return Rl1Result(false, "Ungültiges Ausstellungsdatum.")
        }
        return Rl1Result(true, null, Rl1Payload(version, tier, issuedAt, unsignedJson))
    }
}
