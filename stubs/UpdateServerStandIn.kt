/*
 * Stand-in for the update server that HostEnvironment.updateBaseUrl names: an HTTPS server on
 * localhost with a self-signed certificate for localhost (made by make-update-apk.sh), which this
 * JVM is told to trust. It serves files/ of its folder: the APK that make-update-apk.sh made, the
 * canonical latest-android.json it builds from that APK (size and SHA-256 of the file, package and
 * version from `aapt dump badging`, signer from `apksigner verify --print-certs`) and
 * latest-android.json.sig, signed with the stand-in's own Ed25519 key. [configure] points the
 * app's settings at it.
 */
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import de.rallarix.gedaechtnistraining.update.UpdateManifest
import de.rallarix.gedaechtnistraining.update.UpdateManifestVerifier
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

class UpdateServerStandIn(private val folder: File) {
    private val files = File(folder, "files")
    private val key = Ed25519PrivateKeyParameters(SecureRandom())
    private lateinit var server: HttpsServer
    var print: (String) -> Unit = {}

    val baseUrl: String get() = "https://localhost:${server.address.port}/update/"
    val publicKey: String get() = Base64.getEncoder().encodeToString(key.generatePublicKey().encoded)
    /** SHA-256 of the certificate that signs the served APK. */
    lateinit var signerSha256: String
        private set

    fun start(): UpdateServerStandIn {
        val tls = KeyStore.getInstance("PKCS12").apply { File(folder, "keys/tls.p12").inputStream().use { load(it, PASSWORD) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(tls, PASSWORD) }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        server.createContext("/update/") { exchange ->
            val name = exchange.requestURI.path.removePrefix("/update/")
            val file = File(files, name).takeIf { exchange.requestMethod == "GET" && !name.contains('/') && it.isFile }
            val body = file?.readBytes() ?: ByteArray(0)
            exchange.sendResponseHeaders(if (file != null) 200 else 404, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
            print("[server] GET ${exchange.requestURI.path} ${if (file != null) "200, ${body.size} bytes" else "404"}")
        }
        server.start()
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(tls) }
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory)
        publish()
        return this
    }

    fun stop() = server.stop(0)

    /** Points HostEnvironment's settings at this server, its key and its signer. */
    fun configure() {
        System.setProperty("rallarix.updateBaseUrl", baseUrl)
        System.setProperty("rallarix.updatePublicKey", publicKey)
        System.setProperty("rallarix.updateCertSha256", signerSha256)
    }

    private fun run(vararg command: String): String {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "${command.first()} failed: $output" }
        return output
    }

    /** Makes a new APK with make-update-apk.sh and publishes it. */
    fun release(version: String, versionCode: Long) {
        run("bash", SCRIPT, folder.path, version, versionCode.toString())
        publish()
    }

    /**
     * Builds the manifest from the served APK and signs it with the stand-in's key, or with
     * a key of no one's when [foreignKey] is set.
     */
    fun publish(foreignKey: Boolean = false) {
        val apk = files.listFiles { file -> file.name.endsWith(".apk") }!!.single()
        val badging = run("aapt", "dump", "badging", apk.path).lineSequence().first()
        fun field(name: String) = Regex("$name='([^']*)'").find(badging)!!.groupValues[1]
        signerSha256 = Regex("Signer #1 certificate SHA-256 digest: ([0-9a-f]{64})")
            .find(run("apksigner", "verify", "--print-certs", apk.path))!!.groupValues[1]
        val bytes = apk.readBytes()
        val manifest = UpdateManifest(
            packageName = field("name"),
            version = field("versionName"),
            versionCode = field("versionCode").toLong(),
            sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) },
            certSha256 = signerSha256,
            size = bytes.size.toLong(),
            releaseNotes = "Version ${field("versionName")} des Update-Stand-ins.",
            securityFix = false,
        )
        // The served file takes the name the app asks for.
        apk.renameTo(File(files, manifest.apkName))
        val text = UpdateManifestVerifier.canonicalJson(manifest).toByteArray()
        val signer = Ed25519Signer().apply {
            init(true, if (foreignKey) Ed25519PrivateKeyParameters(SecureRandom()) else key)
            update(text, 0, text.size)
        }
        File(files, UpdateManifestVerifier.MANIFEST_NAME).writeBytes(text)
        File(files, UpdateManifestVerifier.SIGNATURE_NAME).writeText(Base64.getEncoder().encodeToString(signer.generateSignature()) + "\n")
        print("[server] published ${manifest.version} (${manifest.versionCode})${if (foreignKey) ", signed with another key" else ""}")
    }

    companion object {
        private val PASSWORD = "standin".toCharArray()
        val SCRIPT: String = File("stubs/make-update-apk.sh").absolutePath

        /** Makes the first APK and the keys in [folder] and starts a server for them. */
        fun create(folder: File, version: String = "1.1.0", versionCode: Long = 2): UpdateServerStandIn {
            check(ProcessBuilder("bash", SCRIPT, folder.path, version, versionCode.toString()).inheritIO().start().waitFor() == 0)
            return UpdateServerStandIn(folder).start()
        }
    }
}
