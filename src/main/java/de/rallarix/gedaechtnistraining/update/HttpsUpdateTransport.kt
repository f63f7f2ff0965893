package de.rallarix.gedaechtnistraining.update

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection

/**
 * Network-only production transport for the update pipeline.
 *
 * Restricted to the fixed base URL and built for a fresh connection per request: explicit timeouts, no
 * cache or redirect following, a fixed user agent and no-cache request headers. It neither verifies nor
 * installs anything.
 *
 * Every request runs on a worker thread under an absolute monotonic deadline, so a socket read that never
 * returns cannot wedge the caller: at the deadline the caller cancels the request and disconnects the
 * connection, which unblocks the pending read and lets the worker finish. Every member is injectable.
 */
internal class HttpsUpdateTransport(
    baseUrl: String,
    private val connect: (URL) -> HttpURLConnection = { target -> target.openConnection() as HttpsURLConnection },
    private val connectTimeoutMs: Int = 10_000,
    private val readTimeoutMs: Int = 15_000,
    private val manifestDeadlineMs: Long = 20_000L,
    private val downloadDeadlineMs: Long = 600_000L,
    private val nanoTime: () -> Long = System::nanoTime,
    private val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "examplevendor-update-http").apply { isDaemon = true }
    }
) : UpdateTransport {

    private val base: URL = try {
        URL(baseUrl)
    } catch (rejected: MalformedURLException) {
        throw IllegalArgumentException("Ung\u00fcltige Update-Basis-URL", rejected)
    }
    private val basePort: Int = if (base.port == -1) HTTPS_PORT else base.port

    init {
        // A base path ending in "/" makes removePrefix leave a bare file name: base "/u/" with
        // target "/u/app.apk" gives "app.apk".
        require(
            base.protocol.equals("https", ignoreCase = true) &&
                base.userInfo == null && base.query == null && base.ref == null &&
                base.path.startsWith("/") && base.path.endsWith("/")
        ) { "Update-Basis-URL muss https, ohne Zugangsdaten, Query und Fragment und mit Pfad auf / enden" }
    }

    /** Only the exact fixed target — same scheme/host/port, a file inside the base directory — may be requested. */
    internal fun requireAllowedTarget(url: String): URL {
        val target = try {
            URL(url)
        } catch (rejected: MalformedURLException) {
            throw UpdateNetworkException("Ung\u00fcltige Update-Adresse.", rejected)
        }
        val port = if (target.port == -1) HTTPS_PORT else target.port
        // When the target lies outside the base, removePrefix changes nothing; the startsWith
        // check below rejects that case.
        val fileName = target.path.removePrefix(base.path)
        // "." and ".." both match FILE_NAME and URL does not normalize paths, so they are rejected
        // explicitly.
        if (!target.protocol.equals("https", ignoreCase = true) ||
            !target.host.equals(base.host, ignoreCase = true) || port != basePort ||
            target.userInfo != null || target.query != null || target.ref != null ||
            !target.path.startsWith(base.path) || !FILE_NAME.matches(fileName) ||
            fileName == "." || fileName == ".."
        ) {
            throw UpdateNetworkException("Nur der feste Update-Pfad ist erlaubt.")
        }
        return target
    }

    override fun fetch(url: String, maxBytes: Int): ByteArray {
        val buffer = ByteArrayOutputStream()
        // An expectedLength of -1 skips the Content-Length match; only maxBytes applies.
        open(url, manifestDeadlineMs, maxBytes.toLong(), expectedLength = -1L) { input, deadline, cancelled ->
            copy(input, buffer, maxBytes.toLong(), deadline, cancelled)
        }
        // Reached only after the worker finished; a timeout throws before this line.
        return synchronized(buffer) { buffer.toByteArray() }
    }

    override fun download(url: String, maxBytes: Long, expectedLength: Long, sink: OutputStream): Long {
        // Written by the worker; a successful Future.get makes the write visible here.
        var copied = 0L
        open(url, downloadDeadlineMs, maxBytes, expectedLength) { input, deadline, cancelled ->
            copied = copy(input, sink, maxBytes, deadline, cancelled)
        }
        return copied
    }

    /** Connects and streams the body on a worker thread under an absolute deadline; aborts via disconnect. */
    private fun open(
        url: String,
        deadlineMs: Long,
        maxBytes: Long,
        expectedLength: Long,
        body: (InputStream, Long, AtomicBoolean) -> Unit
    ) {
        val target = requireAllowedTarget(url)
        // Lets this thread disconnect a connection that only the worker creates.
        val connection = AtomicReference<HttpURLConnection?>(null)
        val cancelled = AtomicBoolean(false)
        val worker = executor.submit(Callable {
            execute(target, deadlineMs, maxBytes, expectedLength, connection, cancelled, body)
        })
        try {
            worker.get(deadlineMs, TimeUnit.MILLISECONDS)
        } catch (timeout: TimeoutException) {
            // Set the flag first so the worker writes nothing more, then disconnect to unblock a
            // pending read, then interrupt.
            cancelled.set(true)
            disconnectAsync(connection)
            worker.cancel(true)
            throw UpdateNetworkException("Zeitlimit.")
        } catch (failed: ExecutionException) {
            // Other causes are wrapped, so callers only ever see UpdateNetworkException.
            throw (failed.cause as? UpdateNetworkException
                ?: UpdateNetworkException("Netzwerkfehler.", failed.cause))
        } catch (interrupted: InterruptedException) {
            cancelled.set(true)
            disconnectAsync(connection)
            worker.cancel(true)
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt()
            throw UpdateNetworkException("Unterbrochen.", interrupted)
        }
    }

    /**
     * Disconnects the connection off the caller thread on the executor, so a blocking disconnect cannot
     * delay the caller. The worker's own `finally` disconnect still guarantees cleanup when the executor
     * rejects this task.
     */
    private fun disconnectAsync(holder: AtomicReference<HttpURLConnection?>) {
        try {
            executor.execute {
                try {
                    // Null while connect has not returned; the worker then sees the flag right
                    // after publishing the connection.
                    holder.get()?.disconnect()
                } catch (_: Exception) { }
            }
        } catch (_: RejectedExecutionException) {
            // The worker's finally disconnect still releases the connection.
        }
    }

    private fun execute(
        target: URL,
        deadlineMs: Long,
        maxBytes: Long,
        expectedLength: Long,
        holder: AtomicReference<HttpURLConnection?>,
        cancelled: AtomicBoolean,
        body: (InputStream, Long, AtomicBoolean) -> Unit
    ) {
        // Measured from when the worker starts, so queueing delay is not counted and the caller's
        // wait usually expires first.
        val deadline = nanoTime() + TimeUnit.MILLISECONDS.toNanos(deadlineMs)
        val channel = try {
            connect(target)
        } catch (failed: IOException) {
            throw UpdateNetworkException("Keine Verbindung.", failed)
        }
        // Published before the cancelled check, so a racing abort either finds the connection or
        // the worker sees the flag.
        holder.set(channel)
        try {
            if (cancelled.get()) throw UpdateNetworkException("Zeitlimit.")
            channel.requestMethod = "GET"
            // A 3xx is rejected below rather than followed to an address that was never checked.
            channel.instanceFollowRedirects = false
            channel.useCaches = false
            channel.doInput = true
            channel.connectTimeout = connectTimeoutMs
            channel.readTimeout = readTimeoutMs
            channel.setRequestProperty("User-Agent", USER_AGENT)
            channel.setRequestProperty("Cache-Control", "no-cache")
            channel.setRequestProperty("Pragma", "no-cache")
            // Identity encoding keeps Content-Length and maxBytes counting the same raw body
            // bytes.
            channel.setRequestProperty("Accept-Encoding", "identity")

            val status = channel.responseCode
            if (status in 300..399) throw UpdateNetworkException("Weiterleitung nicht erlaubt.")
            if (status != HttpURLConnection.HTTP_OK) throw UpdateNetworkException("Unerwarteter Status $status.")
            val encoding = channel.getHeaderField("Content-Encoding")
            if (encoding != null && !encoding.trim().equals("identity", ignoreCase = true)) {
                throw UpdateNetworkException("Unerwartete Kodierung.")
            }
            // A declared length must be valid, within the limit and match the expected length if one is given.
            val declared = channel.getHeaderField("Content-Length")?.trim()
            if (declared != null) {
                val length = declared.toLongOrNull() ?: throw UpdateNetworkException("Ung\u00fcltige L\u00e4ngenangabe.")
                if (length < 0 || length > maxBytes) throw UpdateNetworkException("Antwort zu gro\u00df.")
                // A negative expectedLength, such as -1, disables the match.
                if (expectedLength in 0..Long.MAX_VALUE && length != expectedLength) {
                    throw UpdateNetworkException("L\u00e4ngenangabe passt nicht.")
                }
            }
            val input = channel.inputStream ?: throw UpdateNetworkException("Keine Antwort.")
            // use closes the stream even when body throws.
            input.use { body(it, deadline, cancelled) }
        } catch (failed: UpdateNetworkException) {
            // Passes its own errors through unchanged instead of wrapping them again.
            throw failed
        } catch (failed: IOException) {
            throw UpdateNetworkException("Netzwerkfehler.", failed)
        } finally {
            try {
                channel.disconnect()
            } catch (_: Exception) {
                // Best-effort cleanup; the abort path already disconnected.
            }
        }
    }

    private fun copy(
        input: InputStream,
        out: OutputStream,
        maxBytes: Long,
        deadline: Long,
        cancelled: AtomicBoolean
    ): Long {
        val scratch = ByteArray(16 * 1024)
        var copied = 0L
        while (true) {
            // Checked only between reads; a read that blocks is ended by disconnect or
            // readTimeout.
            if (cancelled.get() || nanoTime() > deadline || Thread.currentThread().isInterrupted) {
                throw UpdateNetworkException("Zeitlimit.")
            }
            val read = input.read(scratch)
            if (read < 0) break
            copied += read
            // Checked before writing, so the sink never gets more than maxBytes: with 20000
            // allowed, a second 16384-byte read brings the total to 32768 and throws before that
            // chunk is written.
            if (copied > maxBytes) throw UpdateNetworkException("Antwort zu gro\u00df.")
            // Rechecks after a read that returned late, so no bytes reach the sink after an abort.
            if (cancelled.get()) throw UpdateNetworkException("Zeitlimit.")
            out.write(scratch, 0, read)
        }
        return copied
    }

    private companion object {
        internal const val USER_AGENT = "ExampleVendorTraining"
        internal const val HTTPS_PORT = 443
        // The path part after the base must be a single flat file name.
        val FILE_NAME = Regex("^[A-Za-z0-9._-]{1,120}$")
    }
}
