package de.rallarix.gedaechtnistraining.host

/**
 * The services this build talks to. [current] holds the shipped configuration; Java system
 * properties named `rallarix.<field>` replace a value, e.g. to point a service at this machine.
 */
data class HostEnvironment(
    val licenseHost: String,
    /** -1 means the HTTPS default port 443. */
    val licensePort: Int,
    val licenseBaseUrl: String,
    val appVersion: String,
    /** Empty: no self-update is configured. */
    val updateBaseUrl: String,
    /** Base64 of the Ed25519 public key that signs the update manifest. */
    val updatePublicKey: String,
    /** Empty: the installed app's signer is expected. */
    val updateCertSha256: String,
    val updateAutoCheck: Boolean,
) {
    companion object {
        private fun setting(name: String, default: String): String =
            System.getProperty("rallarix.$name") ?: default

        val current: HostEnvironment
            get() {
                val licenseHost = setting("licenseHost", "license.acmesoft.example")
                val licensePort = setting("licensePort", "-1").toInt()
                val portPart = if (licensePort == -1) "" else ":$licensePort"
                return HostEnvironment(
                    licenseHost = licenseHost,
                    licensePort = licensePort,
                    licenseBaseUrl = "https://$licenseHost$portPart",
                    appVersion = setting("appVersion", "1.0.0"),
                    updateBaseUrl = setting("updateBaseUrl", ""),
                    updatePublicKey = setting("updatePublicKey", ""),
                    updateCertSha256 = setting("updateCertSha256", ""),
                    updateAutoCheck = setting("updateAutoCheck", "true").toBoolean(),
                )
            }
    }
}
