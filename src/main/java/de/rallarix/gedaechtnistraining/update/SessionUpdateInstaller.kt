package de.rallarix.gedaechtnistraining.update

import android.content.Context
import java.io.File
import java.io.IOException

/**
 * Installiert per `PackageInstaller`-Session. Der Systemdialog wird hier nie
 * selbst gezeigt; der Receiver meldet [InstallOutcome.UserActionRequired].
 *
 * Synchron bis zum `commit`, danach asynchron: der Ausgang kommt über
 * [InstallRegistry] an den übergebenen Beobachter zurück.
 */
class SessionUpdateInstaller(
    private val api: SessionApi,
    private val registry: InstallRegistry = InstallRegistry.shared,
) : UpdateInstaller {

    constructor(context: Context) : this(AndroidSessionApi(context))

    override fun install(
        apk: File,
        size: Long,
        sha256: String,
        isCancelled: () -> Boolean,
        onSession: (Int) -> Unit,
        listener: (InstallOutcome) -> Unit,
    ) {
        var failure: Exception? = null
        // -1: noch keine Sitzung angelegt.
        var sessionId = -1
        try {
            if (isCancelled()) return
            sessionId = api.createSession(size)
            // The listener is registered as soon as the session exists, before write and commit,
            // so a broadcast for this id can find it.
            registry.pending[sessionId] = listener
            // A cancel after creation abandons the session and returns without calling the
            // listener.
            if (isCancelled()) return end(sessionId)
            api.write(sessionId, apk, size, sha256)
            if (isCancelled()) return end(sessionId)
            onSession(sessionId)
        } catch (e: Exception) {
            failure = e
        }

        try {
            // Rethrowing the earlier failure sends pre-commit and commit errors through one
            // handler, so cleanup and reporting happen once.
            if (failure != null) throw failure
            api.commit(sessionId)
            // erfolgreicher commit: das Ergebnis kommt asynchron über den Receiver
        } catch (e: Exception) {
            // sessionId stays -1 when createSession threw, so there is nothing to abandon.
            if (sessionId >= 0) end(sessionId)
            // Bei vorheriger Abbruch-Anforderung keinen Fehlerausgang melden.
            if (!isCancelled()) {
                // Ob der Fehler vor dem commit-Versuch lag.
                val beforeCommit = failure != null
                listener(
                    InstallOutcome.Failed(
                        if (e is IOException) "io" else "session",
                        true,
                        beforeCommit,
                    )
                )
            }
        }
    }

    override fun sessions(): List<InstallSession>? = try {
        // Kopie der bekannten Einträge; remove(id, listener) entfernt nur
        // unveränderte Einträge.
        val pending = HashMap(registry.pending)
        val live = api.mySessions()
        val active = live.map { it.id }.toSet()

        // Nur wirklich verschwundene Einträge entfernen.
        pending.forEach { (id, listener) ->
            if (id !in active) registry.pending.remove(id, listener)
        }
        live.map { InstallSession(it.id, it.committed) }
    } catch (e: Exception) {
        null // Fehler ⇒ unbekannt
    }

    override fun abandon(id: Int) {
        try {
            api.abandon(id)
        } catch (due: SecurityException) {
            throw due
        } catch (_: Exception) {
            // andere Fehler werden ignoriert
        }
    }

    private fun end(id: Int) {
        // Aufräumen darf nie den Ausgang verdecken, der gemeldet werden muss.
        try {
            api.abandon(id)
        } catch (_: Exception) {
            // ignoriert
        }
    }
}
