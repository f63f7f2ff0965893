/*
 * Sends one POST to the license service over HTTPS and returns its status, lowercased headers and
 * a size-capped body. post first checks the URL against the environment's license host and port.
 * It then runs execute on the executor and waits at most timeoutMs. On timeout or interrupt it
 * disconnects the connection that execute published in a shared AtomicReference. A shared
 * AtomicBoolean, set right after the status code arrives, tells each error whether the service had
 * already answered.
 */
package de.rallarix.gedaechtnistraining.license

import de.rallarix.gedaechtnistraining.host.HostEnvironment
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection

/**
 * HTTP-Client fuer den Lizenzdienst:
 *
 *  - ausschliesslich HTTPS,
 *  - EXAKT der Lizenzdienst der gebauten Variante (Host + Port),
 *  - keine Weiterleitungen (auch nicht https->http),
 *  - kein Auto-Retry; unterscheidet Fehler vor und nach der Antwort des Dienstes,
 *  - begrenzte Antwortgroesse.
 */
class HttpsLicenseTransport(
    private val environment: HostEnvironment = HostEnvironment.current,
    /** Low-Level-Pool; wird NUR fuer Verbindungsaufbau + Lesen genutzt. */
    private val executor: ExecutorService =
        Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "rallarix-license-http").apply { isDaemon = true }
        },
) : LicenseTransport {
    /**
     * Allowlist-Pruefung vor jedem Verbindungsaufbau.
     */
    internal fun requireAllowedTarget(url: String) {
        // A malformed address is wrapped as IOException, so callers handle every rejected target
        // as the same exception type.
        val target: URL = try {
            URL(url)
        } catch (e: MalformedURLException) {
            throw IOException("Ungültige Dienstadresse.", e)
        }
        if (!target.protocol.equals("https", ignoreCase = true)) {
            throw IOException("Nur HTTPS ist erlaubt.")
        }
        // A licensePort of -1 means the default HTTPS port, so an environment without a port only
        // matches targets on 443.
        val expectedPort = if (environment.licensePort == -1) 443 else environment.licensePort
        val port = if (target.port != -1) target.port else 443
        val exact = target.host.equals(environment.licenseHost, ignoreCase = true) &&
            port == expectedPort &&
            (target.userInfo.isNullOrEmpty())
        if (!exact) throw IOException("Nur der Lizenzdienst dieser App-Variante ist erlaubt.")
    }

    // Only the check and the wait run on the caller's thread; all socket work happens in execute
    // on the executor.
    override fun post(
        url: String,
        headers: Map<String, String>,
        body: String,
        timeoutMs: Long,
    ): TransportResponse {
        // Hard gate -- vor jedem Socket.
        requireAllowedTarget(url)
        // Shared with the worker so that this thread can close the socket that the worker is
        // blocked on.
        val conn = AtomicReference<HttpURLConnection?>(null)
        val requestSent = AtomicBoolean(false)
        val task =
            executor.submit<TransportResponse> {
                execute(url, headers, body, timeoutMs, conn, requestSent)
            }
        return try {
            // This bounds the whole call, covering connect, write and read together, to timeoutMs.
            task.get(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            // Erzwingt den Abbruch des blockierenden Sockets.
            conn.get()?.disconnect()
            task.cancel(true)
            // If the status code was already read, the timeout reports that the service answered.
            throw TransportTimeoutException(responseReceived = requestSent.get())
        } catch (e: ExecutionException) {
            // A TransportException from execute is rethrown unchanged, keeping its own responseReceived;
            // any other cause is wrapped.
            throw (e.cause as? TransportException)
                ?: TransportException("Netzwerkfehler.", responseReceived = requestSent.get(), cause = e.cause)
        } catch (e: InterruptedException) {
            conn.get()?.disconnect()
            task.cancel(true)
            // Restores the interrupt flag that catching InterruptedException cleared, so the
            // caller can still see it.
            Thread.currentThread().interrupt()
            throw TransportException("Unterbrochen.", responseReceived = requestSent.get(), cause = e)
        }
    }

    private fun execute(
        url: String,
        headers: Map<String, String>,
        body: String,
        timeoutMs: Long,
        holder: AtomicReference<HttpURLConnection?>,
        sent: AtomicBoolean,
    ): TransportResponse {
        // The deadline is measured from the worker's start and is only checked between body reads
        // in readBounded.
        val deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
        val connection = (URL(url).openConnection() as HttpsURLConnection)
        holder.set(connection)
        try {
            connection.requestMethod = "POST"
            connection.instanceFollowRedirects = false // kein https->http
            connection.useCaches = false
            connection.doOutput = true
            // The same value is applied separately to connect and to each blocking read, so only
            // post's wait limits the total time.
            val perStep = timeoutMs.toInt()
            connection.connectTimeout = perStep
            connection.readTimeout = perStep
            for ((name, value) in headers) connection.setRequestProperty(name, value)
            val payload = body.toByteArray(Charsets.UTF_8)
            // Sends a fixed Content-Length instead of buffering or chunking the body.
            connection.setFixedLengthStreamingMode(payload.size)
            connection.outputStream.use { it.write(payload) }

            // The service counts as having answered once responseCode returns, so sent turns true
            // only here; any failure before it reports responseReceived = false.
            val status = connection.responseCode
            sent.set(true)
            // JEDE Weiterleitung ablehnen -- auch https->https.
            if (status in 300..399) {
                // This exception reaches post through ExecutionException and is rethrown there
                // unchanged.
                throw TransportException("Weiterleitung nicht erlaubt.", responseReceived = true)
            }
            val responseHeaders = HashMap<String, String>()
            // The status line appears under a null key, and the null check skips it.
            for ((key, value) in connection.headerFields) {
                if (key != null && value != null) {
                    // Keys are lowercased so lookups ignore case. Several values become one
                    // string, for example ["a","b"] becomes "a, b".
                    responseHeaders[key.lowercase(Locale.ROOT)] = value.joinToString(", ")
                }
            }
            // For a non-2xx status the body comes from errorStream, which may be null. In that
            // case the response carries a null body.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val responseBody = stream?.use { readBounded(it, deadlineNanos) }
            return TransportResponse(status, responseHeaders, responseBody)
        } finally {
            // Runs on success and on every exception, so no connection outlives the call.
            connection.disconnect()
        }
    }

    /** Liest begrenzt; jenseits von [MAX_BODY_BYTES] -> null. */
    private fun readBounded(input: InputStream, deadlineNanos: Long): String? {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        var total = 0
        while (true) {
            // Being interrupted here means task.cancel(true) was called from post after a timeout
            // or interrupt.
            if (System.nanoTime() > deadlineNanos || Thread.currentThread().isInterrupted) {
                throw TransportTimeoutException(responseReceived = true)
            }
            val read = input.read(buffer)
            if (read < 0) break
            total += read
            // Sixteen full 4096-byte reads reach exactly 65536 bytes and are still accepted; one
            // more byte makes the method return null.
            if (total > MAX_BODY_BYTES) return null
            output.write(buffer, 0, read)
        }
        return output.toByteArray().toString(Charsets.UTF_8)
    }

    // MAX_BODY_BYTES is the limit on the response body that readBounded enforces.
    companion object {
        const val HTTPS_DEFAULT_PORT: Int = 443
        const val MAX_BODY_BYTES: Int = 65536
    }
}
