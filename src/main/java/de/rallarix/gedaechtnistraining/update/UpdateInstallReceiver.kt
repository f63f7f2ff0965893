/*
 * Receives PackageInstaller status broadcasts, looks up the listener registered for the session id
 * in InstallRegistry.shared, classifies the status through InstallStatusMapper and hands the
 * listener one InstallOutcome. Success, abort and failure remove the registry entry before calling
 * back. A user-action status keeps the entry, so a later broadcast for the same session still
 * reaches the listener.
 */
package de.rallarix.gedaechtnistraining.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

/**
 * Sammelt die Ausgänge der Paketinstallation über den Weg
 * `PackageInstaller.EXTRA_STATUS` → [InstallStatusMapper] und ruft den Aufrufer
 * zurück, ohne selbst einen Dialog zu starten.
 *
 * Sitzungen ohne Eintrag in der Registry werden ignoriert.
 */
class UpdateInstallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val registry = InstallRegistry.shared
        val id = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
        // A missing session-id extra yields -1, which finds a listener only if one was registered
        // under -1.
        val listener = registry.pending[id] ?: return // fremde/alte Sitzung: ignorieren
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE,
        )
        when (InstallStatusMapper.kind(status)) {
            InstallStatusMapper.Kind.SUCCESS -> {
                registry.pending.remove(id); listener(InstallOutcome.Success)
            }
            InstallStatusMapper.Kind.ABORTED -> {
                registry.pending.remove(id); listener(InstallOutcome.Aborted)
            }
            // The entry is not removed here, so the outcome after the user's confirmation can
            // still be delivered.
            InstallStatusMapper.Kind.USER_ACTION -> {
                // From API 33 the typed overload is used; older versions need the deprecated
                // untyped call.
                val confirm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION") intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                }
                if (confirm == null) {
                    listener(InstallOutcome.Failed("no-confirmation"))
                } else {
                    // The callback may run after onReceive returns. It therefore holds the
                    // application context. Starting an activity from a non-activity context
                    // requires FLAG_ACTIVITY_NEW_TASK.
                    val app = context.applicationContext
                    listener(
                        InstallOutcome.UserActionRequired {
                            app.startActivity(
                                Intent(confirm).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                            )
                        }
                    )
                }
            }
            InstallStatusMapper.Kind.FAILED -> {
                registry.pending.remove(id)
                listener(InstallOutcome.Failed(InstallStatusMapper.detail(status)))
            }
        }
    }
}
