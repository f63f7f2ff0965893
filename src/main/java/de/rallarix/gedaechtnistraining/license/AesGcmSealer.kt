package de.rallarix.gedaechtnistraining.license

import android.security.keystore.KeyPermanentlyInvalidatedException
import java.security.GeneralSecurityException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Output layout: one version byte, 12-byte IV, then ciphertext with 16-byte tag. The AAD is bound
 * but not stored, so open needs the same AAD.
 */
class AesGcmSealer(private val keyProvider: () -> SecretKey) : Sealer {

    @Throws(SealerException::class)
    override fun seal(plain: ByteArray, aad: ByteArray): ByteArray {
        return try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // No IV is passed, so the cipher chooses one per seal; it is read back below and
            // stored in front of the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, keyProvider())
            cipher.updateAAD(aad)
            val iv = cipher.iv
            // Open slices exactly 12 bytes, so any other length would produce output that can
            // never be opened.
            if (iv == null || iv.size != IV_BYTES) {
                throw SealerException(true, "Unerwartete IV-Länge.")
            }
            val ciphertextAndTag = cipher.doFinal(plain)
            byteArrayOf(FORMAT_VERSION) + iv + ciphertextAndTag
        } catch (e: SealerException) {
            // Rethrown unchanged so the generic catch below does not relabel it as a keystore
            // failure.
            throw e
        } catch (e: Exception) {
            // Schlüssel oder Cipher nicht verfügbar.
            throw SealerException(
                true,
                "Schlüsselspeicher nicht verfügbar.",
                e,
            )
        }
    }

    @Throws(SealerException::class)
    override fun open(sealed: ByteArray, aad: ByteArray): ByteArray {
        // Struktur: Version + IV + (mindestens) Tag ⇒ ≥ 1 + 12 + 16.
        // Alles Kürzere oder mit unbekannter Versionsangabe gilt als dauerhaft unlesbar.
        if (sealed.size < 1 + IV_BYTES + TAG_BYTES || sealed[0] != FORMAT_VERSION) {
            throw SealerException(false, "Verschlüsseltes Format unbekannt.", null, true)
        }

        // Schlüssel zuerst laden: scheitert der Zugriff auf das Schlüsselmaterial, gilt das
        // als nicht verfügbar, nicht als dauerhaft defekte Datei.
        val key: SecretKey = try {
            keyProvider()
        } catch (e: Exception) {
            throw SealerException(
                true,
                "Schlüsselspeicher nicht verfügbar.",
                e,
            )
        }

        return try {
            val iv = sealed.copyOfRange(1, 1 + IV_BYTES)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BYTES * 8, iv))
            cipher.updateAAD(aad)
            // GCM verifiziert das Tag in doFinal(): Verfälschung, falscher Schlüssel oder
            // eine andere Bindung (AAD) werfen javax.crypto.AEADBadTagException, eine
            // Unterklasse von BadPaddingException.
            cipher.doFinal(sealed, 1 + IV_BYTES, sealed.size - (1 + IV_BYTES))
        } catch (e: GeneralSecurityException) {
            // Only a tag mismatch or an invalidated key is marked permanent; other crypto errors
            // may succeed on a later try.
            throw SealerException(
                false,
                "Verschlüsselter Inhalt nicht lesbar.",
                e,
                e is BadPaddingException || e is KeyPermanentlyInvalidatedException,
            )
        } catch (e: Exception) {
            // Keystore-Zugriff gescheitert — als nicht verfügbar gemeldet.
            throw SealerException(
                true,
                "Schlüsselspeicher nicht verfügbar.",
                e,
            )
        }
    }

    private companion object {
        const val FORMAT_VERSION: Byte = 1
        const val IV_BYTES = 12
        const val TAG_BYTES = 16
        const val TRANSFORMATION = "AES/GCM/NoPadding"
    }
}
