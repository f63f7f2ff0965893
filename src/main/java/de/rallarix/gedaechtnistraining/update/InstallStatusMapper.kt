package de.rallarix.gedaechtnistraining.update

import android.content.pm.PackageInstaller

/** Übersetzt PackageInstaller-STATUS_*-Werte in App-Verdikte (reine JVM-Logik). */
object InstallStatusMapper {

    enum class Kind { USER_ACTION, SUCCESS, ABORTED, FAILED }

    /**
     * Only STATUS_FAILURE_ABORTED counts as ABORTED; every other failure maps to FAILED.
     */
    fun kind(status: Int): Kind = when (status) {
        PackageInstaller.STATUS_PENDING_USER_ACTION -> Kind.USER_ACTION
        PackageInstaller.STATUS_SUCCESS -> Kind.SUCCESS
        PackageInstaller.STATUS_FAILURE_ABORTED -> Kind.ABORTED
        else -> Kind.FAILED
    }

    /**
     * The named STATUS_FAILURE_* codes get a word; others, including STATUS_FAILURE and
     * STATUS_FAILURE_ABORTED, become "failure-<n>".
     */
    fun detail(status: Int): String = when (status) {
        PackageInstaller.STATUS_FAILURE_BLOCKED -> "blocked"
        PackageInstaller.STATUS_FAILURE_INVALID -> "invalid"
        PackageInstaller.STATUS_FAILURE_CONFLICT -> "conflict"
        PackageInstaller.STATUS_FAILURE_STORAGE -> "storage"
        PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> "incompatible"
        else -> "failure-$status"
    }
}
