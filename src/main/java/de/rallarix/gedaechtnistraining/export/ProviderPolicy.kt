package de.rallarix.gedaechtnistraining.export

import android.content.ContentResolver

/**
 * Picked documents are trusted only from document providers that come with the system, so a
 * report does not pass to an app that merely claims to store it.
 */
object ProviderPolicy {
    fun accepts(authority: String, packageName: String, system: Boolean): Boolean =
        system && authority.isNotEmpty() && packageName.isNotEmpty()
}

/** Only a content document URI may be deleted through DocumentsContract. */
fun documentDeletionAllowed(scheme: String?, isDocumentUri: Boolean): Boolean =
    scheme == ContentResolver.SCHEME_CONTENT && isDocumentUri
