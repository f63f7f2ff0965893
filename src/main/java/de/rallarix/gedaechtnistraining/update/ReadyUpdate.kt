package de.rallarix.gedaechtnistraining.update

import java.io.File

/**
 * Pairs an update manifest with an APK file.
 */
data class ReadyUpdate(val manifest: UpdateManifest, val apk: File)
