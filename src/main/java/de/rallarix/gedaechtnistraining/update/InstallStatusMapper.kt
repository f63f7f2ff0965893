package de.rallarix.gedaechtnistraining.update

/** Übersetzt PackageInstaller-STATUS_*-Werte in App-Verdikte (reine JVM-Logik). */
object InstallStatusMapper {

    enum class Kind { USER_ACTION, SUCCESS, ABORTED, FAILED }

    /**
     * Only 3 counts as ABORTED; 1, 2 and 4–7 all map to FAILED.
     */
    fun kind(status: Int): Kind = when (status) {
        // -1 = PackageInstaller.Status.STATUS_PENDING_USER_ACTION
        -1 -> Kind.USER_ACTION
        0 -> Kind.SUCCESS // STATUS_SUCCESS
        3 -> Kind.ABORTED // STATUS_FAILURE_ABORTED
        else -> Kind.FAILED
    }

    /**
     * Codes 2 and 4–7 match PackageInstaller STATUS_FAILURE_* values; others, including 1 and 3,
     * become "failure-<n>".
     */
    fun detail(status: Int): String = when (status) {
        2 -> "blocked"
        4 -> "invalid"
        5 -> "conflict"
        6 -> "storage"
        7 -> "incompatible"
        else -> "failure-$status"
    }
}
