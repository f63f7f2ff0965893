/*
 * Drives an install session for this app's own package through the platform PackageInstaller:
 * createSession sizes it, write streams an APK into it, commit hands it over with a broadcast
 * callback, and abandon discards it. The calls share only the returned session id, so write and
 * commit need an id from createSession.
 */
package de.rallarix.gedaechtnistraining.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.os.Build
import java.io.File
import java.io.FileInputStream

/** Die reale [SessionApi] über [PackageInstaller]. */
class AndroidSessionApi(context: Context) : SessionApi {
    private val app: Context = context.applicationContext
    private val installer get() = app.packageManager.packageInstaller

    override fun createSession(size: Long): Int {
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(app.packageName)
        params.setSize(size)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Nutzerbestätigung erzwingen (Android 12+).
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
        }
        return installer.createSession(params)
    }

    override fun write(id: Int, apk: File, size: Long, sha256: String) {
        installer.openSession(id).use { session ->
            FileInputStream(apk).use { input ->
                session.openWrite("base.apk", 0, size).use { output ->
                    copyVerified(input, output, size, sha256)
                    // fsync runs before the output stream closes, so the written bytes reach
                    // storage before the session can be committed.
                    session.fsync(output)
                }
            }
        }
    }

    override fun commit(id: Int) {
        val intent = Intent(app, UpdateInstallReceiver::class.java).setPackage(app.packageName)
        var flags = PendingIntent.FLAG_UPDATE_CURRENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Der Installer ergänzt das Ergebnis-Intent; dafür muss es ab Android 12 MUTABLE sein.
            flags = flags or PendingIntent.FLAG_MUTABLE
        }
        // The session id doubles as the PendingIntent request code, so each session gets its own
        // broadcast, and FLAG_UPDATE_CURRENT refreshes a pending one with the same id.
        val callback: IntentSender = PendingIntent.getBroadcast(app, id, intent, flags).intentSender
        installer.openSession(id).use { it.commit(callback) }
        // commit returns only after waitUntilCommitted, which is handed a check that reads
        // isCommitted afresh and yields null when no session info exists for the id.
        waitUntilCommitted(isCommitted = { installer.getSessionInfo(id)?.isCommitted })
    }

    override fun abandon(id: Int) {
        installer.abandonSession(id)
    }

    override fun mySessions(): List<SessionLite> =
        installer.mySessions.map { SessionLite(it.sessionId, it.isCommitted) }
}
