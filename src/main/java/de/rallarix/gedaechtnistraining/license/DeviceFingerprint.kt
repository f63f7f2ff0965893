package de.rallarix.gedaechtnistraining.license

import java.security.MessageDigest

/**
 * Device fingerprint derived from the Android ID. The ID is hashed
 * together with [PREFIX] instead of being used in plain form.
 */
object DeviceFingerprint {
    /**
     * Changing this prefix changes every derived fingerprint for the same Android ID.
     */
    const val PREFIX = "acmesoft:android:v1\n"
    private val HEX = Regex("[0-9a-f]{8,64}")

    /**
     * @return the lowercase hex SHA-256 of PREFIX+androidId, or null
     *   when the id is missing or not 8 to 64 hex characters
     */
    fun fromAndroidId(androidId: String?): String? {
        // Trimmed and lowercased first, so " ABCDEF12 " and "abcdef12" give the same fingerprint.
        val id = androidId?.trim()?.lowercase() ?: return null
        if (!HEX.matches(id)) return null // covers empty too
        val digest = MessageDigest.getInstance("SHA-256")
            .digest((PREFIX + id).toByteArray(Charsets.UTF_8))
        // Two hex digits per byte give 64 characters. %02x keeps leading zeros and prints negative
        // bytes unsigned.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
