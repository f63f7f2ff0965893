/*
 * Wires up the production LicenseServiceImpl. Licence data is sealed under filesDir/license with
 * AES-GCM, using a key from the Android keystore. Network calls go through an HTTPS transport for
 * the current host environment, and the device fingerprint comes from ANDROID_ID. One sealer
 * instance serves both the sealed file store and the storage layer.
 */
package de.rallarix.gedaechtnistraining.license

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import de.rallarix.gedaechtnistraining.host.HostEnvironment
import java.io.File
import java.util.concurrent.atomic.AtomicReference

/**
 * Builds the production licence service.
 */
object LicenseServiceFactory {
    private const val KEY_ALIAS = "rallarix-license-v1"

    fun create(context: Context, hasStoredData: () -> Boolean): LicenseService {
        val appContext = context.applicationContext
        val sealer = AesGcmSealer(AndroidKeystoreKeyProvider(KEY_ALIAS))
        val storage = FileLicenseStorage(
            store = SealedFileStore(File(appContext.filesDir, "license"), sealer),
            sealer = sealer,
        )
        val resolver = appContext.contentResolver
        val fingerprintCache = AtomicReference<String?>(null)
        val host = HostEnvironment.current
        return LicenseServiceImpl(
            storage = storage,
            transport = HttpsLicenseTransport(host),
            // Computed once and cached; a concurrent recomputation yields the same value.
            fingerprintProvider = {
                fingerprintCache.get() ?: run {
                    // If this yields null, null is cached, so the next call computes it again.
                    val fp = DeviceFingerprint.fromAndroidId(
                        Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID),
                    )
                    fingerprintCache.set(fp)
                    fp
                }
            },
            environment = host,
            hasStoredData = hasStoredData,
            wallNow = { System.currentTimeMillis() },
            ticksNow = { SystemClock.elapsedRealtime() },
        )
    }
}
