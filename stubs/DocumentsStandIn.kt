/*
 * Stand-in for the system document picker and a documents provider, which Robolectric does not
 * have: a file-backed DocumentsProvider in a folder, known to Robolectric's package manager as a
 * system provider, and [answerPicker], which answers the activity's CREATE_DOCUMENT request with a
 * new, empty document of it, or with a cancel. Robolectric's ContentResolver asks a provider in
 * the pre-Android-O query form, which DocumentsProvider refuses; [ShadowDocumentsProvider] hands
 * that form on to the Bundle form.
 */
package stubs

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.Root
import android.provider.DocumentsProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.File
import java.io.FileNotFoundException

class DocumentsStandIn : DocumentsProvider() {
    override fun onCreate() = true

    /**
     * Document ids are plain file names; an id with a slash, or one whose file is missing, throws
     * FileNotFoundException.
     */
    private fun file(documentId: String): File {
        val file = File(folder, documentId)
        if (documentId.contains('/') || !file.exists()) throw FileNotFoundException(documentId)
        return file
    }

    private fun row(cursor: MatrixCursor, documentId: String, file: File) {
        val values = mapOf(
            Document.COLUMN_DOCUMENT_ID to documentId,
            Document.COLUMN_DISPLAY_NAME to file.name,
            Document.COLUMN_SIZE to file.length(),
            Document.COLUMN_MIME_TYPE to if (file.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream",
            Document.COLUMN_FLAGS to (Document.FLAG_SUPPORTS_WRITE or Document.FLAG_SUPPORTS_DELETE),
            Document.COLUMN_LAST_MODIFIED to file.lastModified(),
        )
        cursor.addRow(cursor.columnNames.map { values[it] })
    }

    override fun queryRoots(projection: Array<String>?): Cursor =
        MatrixCursor(projection ?: arrayOf(Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE)).apply {
            val values = mapOf(Root.COLUMN_ROOT_ID to ROOT, Root.COLUMN_DOCUMENT_ID to ROOT, Root.COLUMN_TITLE to "Dokumente")
            addRow(columnNames.map { values[it] })
        }

    override fun queryDocument(documentId: String, projection: Array<String>?): Cursor =
        MatrixCursor(projection ?: DEFAULT_COLUMNS).apply {
            if (documentId == ROOT) row(this, ROOT, folder) else row(this, documentId, file(documentId))
        }

    /**
     * Lists the files of the top folder whatever parentDocumentId is, ignores sortOrder and always
     * sorts by name.
     */
    override fun queryChildDocuments(parentDocumentId: String, projection: Array<String>?, sortOrder: String?): Cursor =
        MatrixCursor(projection ?: DEFAULT_COLUMNS).apply {
            folder.listFiles().orEmpty().sortedBy { it.name }.forEach { row(this, it.name, it) }
        }

    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode))

    /**
     * Creates only in the root and ignores mimeType; a taken name gets a counter from unique.
     */
    override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String {
        check(parentDocumentId == ROOT) { "unknown folder" }
        val file = unique(displayName)
        check(file.createNewFile()) { "cannot create ${file.name}" }
        return file.name
    }

    override fun deleteDocument(documentId: String) {
        if (!file(documentId).delete()) throw FileNotFoundException(documentId)
    }

    companion object {
        const val AUTHORITY = "stubs.documents"
        const val PACKAGE = "stubs.documentsui"
        private const val ROOT = "root"
        private val DEFAULT_COLUMNS = arrayOf(
            Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS,
        )
        lateinit var folder: File
            private set

        /** "Bericht.csv" becomes "Bericht (1).csv" while that name is taken, as pickers do. */
        private fun unique(name: String): File {
            var file = File(folder, name)
            var n = 0
            while (file.exists()) {
                n++
                file = File(folder, name.substringBeforeLast('.') + " ($n)" + name.substring(name.substringBeforeLast('.').length))
            }
            return file
        }

        /** Registers the provider, as a system app's, with its documents in [documents]. */
        fun install(app: Application, documents: File) {
            folder = documents.apply { mkdirs() }
            val info = ProviderInfo().apply {
                authority = AUTHORITY
                name = DocumentsStandIn::class.java.name
                packageName = PACKAGE
                exported = true
                grantUriPermissions = true
                readPermission = android.Manifest.permission.MANAGE_DOCUMENTS
                writePermission = android.Manifest.permission.MANAGE_DOCUMENTS
                applicationInfo = ApplicationInfo().apply {
                    packageName = PACKAGE
                    flags = ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_INSTALLED
                }
            }
            val packages = shadowOf(app.packageManager)
            packages.addOrUpdateProvider(info)
            packages.addIntentFilterForProvider(ComponentName(PACKAGE, info.name), IntentFilter(DocumentsContract.PROVIDER_INTERFACE))
            Robolectric.buildContentProvider(DocumentsStandIn::class.java).create(info)
        }

        /**
         * Answers the picker the activity started last: a new, empty document named [name] (or
         * the suggested title), or a cancel when [name] is null. Returns the document's URI, or
         * null when no picker was open.
         */
        fun answerPicker(activity: Activity, name: String?, useTitle: Boolean = false): String? {
            val started = shadowOf(activity).nextStartedActivityForResult ?: return null
            if (started.intent.action != Intent.ACTION_CREATE_DOCUMENT) return null
            if (name == null && !useTitle) {
                shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
                return "cancelled"
            }
            val title = name ?: started.intent.getStringExtra(Intent.EXTRA_TITLE) ?: "Dokument"
            val root = DocumentsContract.buildDocumentUri(AUTHORITY, ROOT)
            val uri = DocumentsContract.createDocument(activity.contentResolver, root, started.intent.type ?: "*/*", title)
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
            return uri.toString()
        }
    }
}

@Implements(DocumentsProvider::class)
class ShadowDocumentsProvider {
    @RealObject
    private lateinit var provider: DocumentsProvider

    /**
     * The framework's DocumentsProvider throws UnsupportedOperationException for this
     * five-argument query. This shadow instead passes it to the Bundle form, dropping selection,
     * selectionArgs and sortOrder.
     */
    @Implementation
    fun query(uri: android.net.Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? =
        provider.query(uri, projection, null as Bundle?, null)
}
