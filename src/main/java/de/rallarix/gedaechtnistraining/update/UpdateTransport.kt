package de.rallarix.gedaechtnistraining.update

import java.io.OutputStream

/**
 * Holt eine Nutzlast aus dem Netz. Als Vertrag, damit Abruf, Verifikation und
 * Entscheidung reine JVM-Logik bleiben.
 */
interface UpdateTransport {
    /**
     * Kleine Datei ganz im Speicher, hoechstens [maxBytes] Bytes.
     */
    fun fetch(url: String, maxBytes: Int): ByteArray

    /**
     * APK in einen [sink]-Strom, hoechstens [maxBytes] Bytes; liefert die Anzahl geschriebener
     * Bytes. Groesse und SHA-256 vergleicht der Aufrufer mit dem Manifest, siehe [UpdateService].
     */
    fun download(url: String, maxBytes: Long, expectedLength: Long, sink: OutputStream): Long
}
