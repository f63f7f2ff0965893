package de.rallarix.gedaechtnistraining.update

import java.io.File

/**
 * Liest Paketname, Versionscode und Signer aus einer APK.
 */
interface ApkInspector {
    /** `null`, wenn das Archiv nicht lesbar ist. */
    fun inspect(file: File): ArchiveFacts?
}
