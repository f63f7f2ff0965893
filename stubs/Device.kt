/*
 * Puts this project's stand-ins for a phone's parts into the Robolectric device: the keystore,
 * the documents provider with its picker, the MediaStore downloads provider, the page channel and
 * the package installer's answers.
 * Their files lie under one folder beside the app's data.
 */
package stubs

import android.app.Application
import java.io.File

object Device {
    lateinit var storage: File
        private set

    fun install(app: Application) {
        storage = File(app.dataDir.parentFile, "device-storage")
        KeystoreStandIn.install()
        DocumentsStandIn.install(app, File(storage, "documents"))
        MediaStoreStandIn.install(app, File(storage, "media"))
        Page.reset()
        InstallerStandIn.reset()
    }

    /** The files the stand-ins hold, with their sizes, relative to [storage]. */
    fun files(): List<Pair<String, Long>> =
        storage.walkTopDown().filter { it.isFile }.map { it.relativeTo(storage).path to it.length() }.sortedBy { it.first }.toList()
}
