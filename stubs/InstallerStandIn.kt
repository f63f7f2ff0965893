/*
 * Stand-in for the system package installer's answer, which Robolectric does not give: shadows of
 * PackageInstaller and its Session keep Robolectric's sessions and remember, per session, the
 * bytes written and the status receiver handed to commit. [answer] then sends what the installer
 * would: the status broadcast with EXTRA_SESSION_ID and EXTRA_STATUS (and, for pending user
 * action, the confirmation intent) through that receiver, and ends the session on a final status.
 */
package stubs

import android.app.Application
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.util.ReflectionHelpers
import java.io.FilterOutputStream
import java.io.OutputStream
import java.util.Collections
import java.util.WeakHashMap

@Implements(PackageInstaller::class)
class InstallerStandIn : ShadowPackageInstaller() {
    @Implementation
    override fun openSession(sessionId: Int): PackageInstaller.Session =
        super.openSession(sessionId).also { opened[it] = sessionId }

    @Implementation
    override fun abandonSession(sessionId: Int) {
        committed.remove(sessionId)
        super.abandonSession(sessionId)
    }

    companion object {
        private val opened: MutableMap<PackageInstaller.Session, Int> = Collections.synchronizedMap(WeakHashMap())
        /** Committed sessions and their status receivers, oldest first. */
        val committed = Collections.synchronizedMap(LinkedHashMap<Int, IntentSender>())
        /** Bytes written per session. */
        val written = Collections.synchronizedMap(HashMap<Int, Long>())

        fun reset() {
            opened.clear()
            committed.clear()
            written.clear()
        }

        internal fun idOf(session: PackageInstaller.Session) = opened[session]

        /** Answers the newest committed session with [status]; returns its id, or null if none. */
        fun answer(app: Application, status: Int): Int? {
            val (id, receiver) = committed.entries.lastOrNull()?.toPair() ?: return null
            val result = Intent()
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, id)
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                result.putExtra(Intent.EXTRA_INTENT, Intent(PackageInstaller.ACTION_CONFIRM_INSTALL).putExtra(PackageInstaller.EXTRA_SESSION_ID, id))
            } else {
                app.packageManager.packageInstaller.abandonSession(id)
            }
            receiver.sendIntent(app, 0, result, null, null)
            return id
        }
    }
}

@Implements(PackageInstaller.Session::class)
class InstallerSessionStandIn : ShadowPackageInstaller.ShadowSession() {
    @RealObject
    private lateinit var session: PackageInstaller.Session

    @Implementation
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream {
        val id = InstallerStandIn.idOf(session)
        return object : FilterOutputStream(super.openWrite(name, offsetBytes, lengthBytes)) {
            override fun write(b: ByteArray, off: Int, len: Int) {
                out.write(b, off, len)
                id?.let { InstallerStandIn.written.merge(it, len.toLong(), Long::plus) }
            }
        }
    }

    /** Robolectric's own commit reports success at once; the system marks the session committed and answers later. */
    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        val id = InstallerStandIn.idOf(session) ?: return
        RuntimeEnvironment.getApplication().packageManager.packageInstaller.getSessionInfo(id)
            ?.let { ReflectionHelpers.setField(it, "isCommitted", true) }
        InstallerStandIn.committed[id] = statusReceiver
    }
}
