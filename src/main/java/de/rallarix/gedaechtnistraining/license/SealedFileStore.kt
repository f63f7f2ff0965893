package de.rallarix.gedaechtnistraining.license

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.StandardCopyOption
import java.util.UUID

/**
 * Verschlüsselter Datei-Store: jede Datei in [dir] wird über [sealer] versiegelt
 * gespeichert und per atomarem Rename ersetzt.
 */
class SealedFileStore(
    private val dir: File,
    private val sealer: Sealer,
) {
    /** null wenn die Datei fehlt. */
    @Throws(SealerException::class, IOException::class)
    fun read(
        name: String,
        aad: ByteArray,
    ): ByteArray? {
        val file = File(dir, name)
        val bytes =
            try {
                Files.readAllBytes(file.toPath())
            } catch (_: NoSuchFileException) {
                // Only a missing file yields null. Other read errors surface as IOException, and
                // content that fails to open surfaces as SealerException.
                return null
            }
        return sealer.open(bytes, aad)
    }

    @Throws(SealerException::class, IOException::class)
    fun write(
        name: String,
        aad: ByteArray,
        plain: ByteArray,
    ) {
        // The second isDirectory check covers the directory being created by someone else between
        // the first check and mkdirs.
        if (!dir.isDirectory && !dir.mkdirs() && !dir.isDirectory) {
            throw java.io.IOException("Verzeichnis nicht anlegbar.")
        }
        // Sealing happens before the temp file exists, so a SealerException leaves nothing on
        // disk.
        val sealed = sealer.seal(plain, aad)
        val dest = File(dir, name)
        // Schreiben in eine frische, zufällig benannte Temp-Datei, dann fsync und
        // atomarer Rename auf das Ziel. Bei jedem Fehler wird die Temp-Datei gelöscht.
        val temp = File(dir, "$name.${UUID.randomUUID()}.tmp")
        try {
            FileOutputStream(temp).use { out ->
                out.write(sealed)
                // The sync before the rename keeps the destination from ever naming a file whose
                // bytes are not yet flushed.
                out.fd.sync()
            }
            try {
                // There is no non-atomic fallback. If the filesystem refuses an atomic move, the
                // write fails.
                Files.move(temp.toPath(), dest.toPath(), StandardCopyOption.ATOMIC_MOVE)
            } catch (error: Exception) {
                throw java.io.IOException("Datei nicht atomar ersetzbar.", error)
            }
        } catch (error: Throwable) {
            // Any failure, including the wrapped move error, removes the temp file and rethrows
            // the original error.
            temp.delete()
            throw error
        }
    }

    @Throws(IOException::class)
    fun delete(name: String) {
        val file = File(dir, name)
        Files.deleteIfExists(file.toPath())
    }

    /** Sortierte direkte Eintragsnamen, sonst leer. */
    fun names(): List<String> = dir.list()?.sorted() ?: emptyList()

    /**
     * Änderungsindikator (length, lastModified); null wenn keine reguläre Datei vorliegt.
     */
    fun fingerprintOf(name: String): Pair<Long, Long>? {
        val file = File(dir, name)
        if (!file.isFile) return null
        return file.length() to file.lastModified()
    }
}
