/*
 * Either an accepted manifest or a rejection reason with optional detail text.
 */
package de.rallarix.gedaechtnistraining.update

sealed class ManifestVerdict {
    data class Accepted(val manifest: UpdateManifest) : ManifestVerdict()
    data class Rejected(val reason: ManifestRejection, val detail: String?) : ManifestVerdict()
}
