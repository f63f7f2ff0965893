package de.rallarix.gedaechtnistraining.update

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest

/**
 * Paketinstallation über `PackageInstaller`. Der Ausgang kommt asynchron über
 * [InstallRegistry] an den übergebenen Beobachter zurück.
 */
interface UpdateInstaller {
    /**
     * Installiert [apk] mit der geprüften [size] und [sha256].
     *
     * Vor jedem Schritt wird [isCancelled] abgefragt; bei Abbruch wird die Sitzung
     * verworfen, ohne dass ein Rückruf erfolgt.
     *
     * [onSession] liefert die gerade erstellte Sitzungsnummer vor dem `commit`.
     */
    fun install(
        apk: File,
        size: Long,
        sha256: String,
        isCancelled: () -> Boolean,
        onSession: (Int) -> Unit = {},
        listener: (InstallOutcome) -> Unit,
    )

    /**
     * Die eigenen Sitzungen oder `null`, wenn sie nicht aufgezählt werden können.
     */
    fun sessions(): List<InstallSession>?

    /**
     * Verwirft die Sitzung [id]. Eine SecurityException wird weitergereicht.
     */
    fun abandon(id: Int)
}

/** Höchstdauer und Schrittweite für [waitUntilCommitted]. */
const val COMMIT_WAIT_MS = 2_000L
const val COMMIT_STEP_MS = 10L

/** Wartet bis zu [COMMIT_WAIT_MS] in [COMMIT_STEP_MS]-Schritten, bis
 *  [isCommitted] nicht mehr `false` liefert. */
fun waitUntilCommitted(
    isCommitted: () -> Boolean?,
    nowMs: () -> Long = { System.nanoTime() / 1_000_000L },
    pause: (Long) -> Unit = { ms -> Thread.sleep(ms) },
) {
    // nanoTime is monotonic, so wall-clock changes do not move the deadline. The wait lasts at
    // most 2000 ms, which is about 200 polls of 10 ms.
    val deadline = nowMs() + COMMIT_WAIT_MS
    while (true) {
        val committed = try {
            isCommitted()
        } catch (_: Exception) {
            return // kann nicht bestimmt werden
        }
        // Only false keeps polling; true or null (unknown) ends the wait.
        if (committed != false || nowMs() >= deadline) return
        try {
            pause(COMMIT_STEP_MS)
        } catch (_: InterruptedException) {
            // Unterbrechungsstatus wiederherstellen.
            Thread.currentThread().interrupt()
            return
        }
    }
}

/** Kopiert [input] nach [output], bildet dabei den SHA-256 und beantwortet jede
 *  Abweichung in Größe oder Digest mit einer `IOException`. Liest in
 *  64-KiB-Blöcken. */
fun copyVerified(input: InputStream, output: OutputStream, size: Long, sha256: String) {
    val md = MessageDigest.getInstance("SHA-256")
    val buf = ByteArray(65_536)
    var total = 0L
    while (true) {
        val n = input.read(buf)
        if (n < 0) break // EOF
        total += n
        // Size is checked before each write, so never more than size bytes reach output. An
        // oversized stream fails on the block that crosses the limit.
        if (total > size) throw IOException("Datei größer als geprüft")
        md.update(buf, 0, n)
        output.write(buf, 0, n)
    }
    if (total != size) throw IOException("Datei kleiner als geprüft")
    val got = UpdateService.hex(md.digest())
    if (got != sha256) throw IOException("SHA-256 weicht ab")
}
