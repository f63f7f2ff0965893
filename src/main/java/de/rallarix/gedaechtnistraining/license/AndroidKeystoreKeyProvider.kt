/*
 * Supplies an AES key from the Android Keystore under the given alias and creates it when it is
 * absent; it fits the key-provider function type that AesGcmSealer expects.
 */
package de.rallarix.gedaechtnistraining.license

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

class AndroidKeystoreKeyProvider(private val alias: String) : () -> SecretKey {

    /**
     * Synchronized so that concurrent first calls on one instance don't both generate a key.
     */
    @Synchronized
    override fun invoke(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(alias, null) as? SecretKey)?.let { return it }

        // 256-bit AES for GCM without padding, matching the AES/GCM/NoPadding transformation that
        // AesGcmSealer uses.
        val spec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()

        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(spec)
        return generator.generateKey()
    }
}
