/*
 * Narrow boundary to the platform package installer: a session is created, the APK is written into
 * that id with its expected size and SHA-256, and the session is then committed or abandoned.
 */
package de.rallarix.gedaechtnistraining.update

import java.io.File
import java.io.IOException
import java.security.NoSuchAlgorithmException

/** Dünne Grenze zur Paketinstallationsplattform (PackageInstaller). */
interface SessionApi {
    @Throws(IOException::class)
    fun createSession(size: Long): Int

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun write(id: Int, apk: File, size: Long, sha256: String)

    @Throws(IOException::class)
    fun commit(id: Int)

    fun abandon(id: Int)

    fun mySessions(): List<SessionLite>
}
