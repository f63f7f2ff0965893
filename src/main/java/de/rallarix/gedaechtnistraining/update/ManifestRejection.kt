/*
 * Reasons a manifest can be rejected, each paired with a fixed hyphenated code string.
 */
package de.rallarix.gedaechtnistraining.update

enum class ManifestRejection(val code: String) {
    TOO_LARGE("too-large"),
    SIGNATURE_INVALID("signature-invalid"),
    SCHEMA_INVALID("schema-invalid"),
    PACKAGE_MISMATCH("package-mismatch"),
    CERT_MISMATCH("cert-mismatch"),
    NOT_NEWER("not-newer"),
    APK_TOO_LARGE("apk-too-large"),
}
