/*
 * Stand-in for Android's MediaStore downloads provider, which Robolectric does not have: rows of
 * the Downloads collection with a file each under a folder, kept for this process. It serves
 * insert, update, delete, query (with a plain "column=? AND ..." selection, also in a Bundle) and
 * openFile. Every caller here is the app, so it owns every row and sees its pending rows.
 */
package stubs

import android.app.Application
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentResolver
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.robolectric.Robolectric
import java.io.File
import java.io.FileNotFoundException

class MediaStoreStandIn : ContentProvider() {
    private val rows = sortedMapOf<Long, MutableMap<String, Any?>>()
    private var nextId = 1L

    override fun onCreate() = true

    override fun getType(uri: Uri): String? = synchronized(rows) { row(uri)?.get(MediaStore.MediaColumns.MIME_TYPE) as String? }

    private fun row(uri: Uri): MutableMap<String, Any?>? =
        uri.lastPathSegment?.toLongOrNull()?.let { rows[it] }

    private fun file(row: Map<String, Any?>) =
        File(File(folder, row[MediaStore.MediaColumns.RELATIVE_PATH] as String), row[MediaStore.MediaColumns.DISPLAY_NAME] as String)

    override fun insert(uri: Uri, values: ContentValues?): Uri = synchronized(rows) {
        val row = mutableMapOf<String, Any?>()
        values?.keySet()?.forEach { row[it] = values.get(it) }
        row[MediaStore.MediaColumns.RELATIVE_PATH] = (row[MediaStore.MediaColumns.RELATIVE_PATH] as String?) ?: "Download/"
        row[MediaStore.MediaColumns.IS_PENDING] = (row[MediaStore.MediaColumns.IS_PENDING] as Number?)?.toInt() ?: 0
        row[MediaStore.MediaColumns.OWNER_PACKAGE_NAME] = context!!.packageName
        // A taken name gets a number, as MediaStore does.
        val name = row[MediaStore.MediaColumns.DISPLAY_NAME] as String
        var n = 0
        while (file(row).exists()) {
            n++
            row[MediaStore.MediaColumns.DISPLAY_NAME] = name.substringBeforeLast('.') + " ($n)." + name.substringAfterLast('.')
        }
        file(row).apply { parentFile!!.mkdirs(); createNewFile() }
        val id = nextId++
        row[MediaStore.MediaColumns._ID] = id
        rows[id] = row
        ContentUris.withAppendedId(uri, id)
    }

    /** Rows the selection matches; only "column=?" terms joined by AND are understood. */
    private fun select(uri: Uri, selection: String?, args: Array<out String>?): List<MutableMap<String, Any?>> {
        val single = row(uri)
        val candidates = if (uri.lastPathSegment?.toLongOrNull() != null) listOfNotNull(single) else rows.values.toList()
        if (selection.isNullOrBlank()) return candidates
        val columns = selection.split(Regex("\\s+AND\\s+", RegexOption.IGNORE_CASE)).map { term ->
            require(term.trim().endsWith("=?")) { "unsupported selection: $selection" }
            term.trim().removeSuffix("=?").trim()
        }
        require(args != null && args.size == columns.size) { "selection arguments do not match" }
        return candidates.filter { row -> columns.indices.all { row[columns[it]]?.toString() == args[it] } }
    }

    /**
     * Sort and other query arguments in the Bundle are ignored here, while MediaStore honours
     * them.
     */
    override fun query(uri: Uri, projection: Array<out String>?, queryArgs: Bundle?, signal: CancellationSignal?): Cursor =
        query(uri, projection, queryArgs?.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
            queryArgs?.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS), null)

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
        synchronized(rows) {
            val matched = select(uri, selection, selectionArgs)
            // Without a projection only _ID and DISPLAY_NAME come back, where MediaStore gives
            // every column; sortOrder is ignored and rows come in id order.
            val columns = projection ?: arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME)
            MatrixCursor(columns).apply {
                matched.forEach { row ->
                    addRow(columns.map { if (it == MediaStore.MediaColumns.SIZE) file(row).length() else row[it] })
                }
            }
        }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        synchronized(rows) {
            val matched = select(uri, selection, selectionArgs)
            // Values are copied into the row as they are, so a new DISPLAY_NAME or RELATIVE_PATH
            // leaves the file where it was, whereas MediaStore moves the file to match.
            matched.forEach { row -> values?.keySet()?.forEach { row[it] = values.get(it) } }
            matched.size
        }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = synchronized(rows) {
        val matched = select(uri, selection, selectionArgs)
        matched.forEach { row ->
            file(row).delete()
            rows.remove((row[MediaStore.MediaColumns._ID] as Number).toLong())
        }
        matched.size
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val row = synchronized(rows) { row(uri) } ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file(row), ParcelFileDescriptor.parseMode(mode))
    }

    companion object {
        /** The storage root: rows' files lie under their relative path below it. */
        lateinit var folder: File
            private set

        fun install(app: Application, storage: File) {
            folder = storage.apply { mkdirs() }
            val info = ProviderInfo().apply {
                authority = MediaStore.AUTHORITY
                name = MediaStoreStandIn::class.java.name
                packageName = app.packageName
            }
            Robolectric.buildContentProvider(MediaStoreStandIn::class.java).create(info)
        }
    }
}
