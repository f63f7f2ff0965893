package de.rallarix.gedaechtnistraining.update

import java.io.File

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
