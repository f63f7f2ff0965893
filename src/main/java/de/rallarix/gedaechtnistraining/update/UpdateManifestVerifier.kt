/*
 * Decides whether a downloaded update manifest is accepted. The size cap and the Ed25519 signature
 * over the raw manifest bytes are checked first; only then are the bytes decoded as strict UTF-8
 * and read by a small parser into an UpdateManifest. The parser accepts exactly one flat object
 * with the eight FIELDS in fixed order and type, validate checks each value's format, and parse
 * requires that canonicalJson reproduces the text exactly. Each rejection is thrown as the private
 * Reject and turned into a Rejected verdict by evaluate. Otherwise the manifest is compared with
 * the InstalledState before it is Accepted.
 */
package de.rallarix.gedaechtnistraining.update

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.util.Base64

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * Prüft und parst [UpdateManifest]s anhand einer Ed25519-Signatur
 * über die Manifest-Bytes.
 */
object UpdateManifestVerifier {
    const val MANIFEST_NAME = "latest-android.json"
    const val SIGNATURE_NAME = "latest-android.json.sig"

    /**
     * 32 KiB, which is 32,768 bytes, checked before any cryptographic work.
     */
    const val MAX_MANIFEST_BYTES = 32 * 1024
    /**
     * 150 MiB, which is 157,286,400 bytes, compared with the manifest's declared size field and
     * not with a downloaded file.
     */
    const val MAX_APK_BYTES = 150L * 1024 * 1024
    /**
     * Used by apkNameFor and validate, and stays below Int.MAX_VALUE (2,147,483,647).
     */
    const val MAX_VERSION_CODE = 2_100_000_000L
    /**
     * Counted in UTF-16 chars via String.length, so a surrogate pair counts as two.
     */
    const val MAX_NOTES = 4_000

    /** Exakte Signaturdatei: 88 Zeichen Base64 (64 Byte Signatur) + ein LF. */
    const val SIGNATURE_FILE_BYTES = 89

    /**
     * This order is the required key order: readManifest compares entries against it index by
     * index, and canonicalJson emits the same order.
     */
    private val FIELDS = listOf(
        "packageName", "version", "versionCode", "sha256",
        "certSha256", "size", "releaseNotes", "securityFix",
    )
    /**
     * Fields in neither set, here versionCode and size, must parse as Long.
     */
    private val STRING_FIELDS = setOf(
        "packageName", "version", "sha256", "certSha256", "releaseNotes",
    )
    private val BOOLEAN_FIELDS = setOf("securityFix")

    /**
     * Three components, each 0 or up to six digits without a leading zero: "1.20.3" matches, while
     * "01.2.3" and "1.2" do not.
     */
    private val VERSION_RE = Regex("^(?:0|[1-9][0-9]{0,5})\\.(?:0|[1-9][0-9]{0,5})\\.(?:0|[1-9][0-9]{0,5})$")
    /**
     * Lowercase only, so an uppercase digest is rejected, and the canonical round trip would not
     * repair it.
     */
    private val HEX64_RE = Regex("^[0-9a-f]{64}$")
    /**
     * 86 characters plus "==" make 88, which decode to 64 bytes.
     */
    private val B64_SIGNATURE_RE = Regex("^[A-Za-z0-9+/]{86}==$")
    /**
     * 43 characters plus "=" make 44, which decode to 32 bytes, the Ed25519 public key length.
     */
    private val B64_KEY_RE = Regex("^[A-Za-z0-9+/]{43}=$")

    /**
     * Ableitung des APK-Dateinamens.
     */
    fun apkNameFor(version: String, versionCode: Long): String {
        require(VERSION_RE.matches(version) && versionCode in 1..MAX_VERSION_CODE) {
            "APK-Name nicht ableitbar"
        }
        // For example, ("1.2.3", 42) gives "rallarix-kognitives-training-1.2.3-42.apk"; input that
        // fails the require above throws IllegalArgumentException.
        return "rallarix-kognitives-training-$version-$versionCode.apk"
    }

    /**
     * Vollständige Manifest-Prüfung: Signatur zuerst, erst danach wird geparst.
     */
    fun evaluate(
        manifestBytes: ByteArray,
        signatureBytes: ByteArray,
        publicKeyB64: String,
        installed: InstalledState,
    ): ManifestVerdict {
        // Signature verification runs before parse, so the parser only ever sees bytes that carry
        // a valid signature.
        try {
            verifySignature(manifestBytes, signatureBytes, publicKeyB64)
            val manifest = parse(manifestBytes)
            if (manifest.packageName != installed.packageName) {
                fail(ManifestRejection.PACKAGE_MISMATCH)
            }
            if (manifest.certSha256 != installed.expectedCertSha256) {
                fail(ManifestRejection.CERT_MISMATCH)
            }
            // Strictly greater is required: an equal versionCode is NOT_NEWER.
            if (manifest.versionCode <= installed.versionCode) {
                fail(ManifestRejection.NOT_NEWER)
            }
            if (manifest.size > MAX_APK_BYTES) {
                fail(ManifestRejection.APK_TOO_LARGE)
            }
            return ManifestVerdict.Accepted(manifest)
        } catch (reject: Reject) {
            // Only Reject is caught here; any other exception propagates to the caller.
            return ManifestVerdict.Rejected(reject.reason, reject.detail)
        }
    }

    // -- Signatur --------------------------------------------------------

    private fun verifySignature(
        manifestBytes: ByteArray,
        signatureBytes: ByteArray,
        publicKeyB64: String,
    ) {
        if (manifestBytes.size > MAX_MANIFEST_BYTES) {
            fail(ManifestRejection.TOO_LARGE)
        }
        val signature = parseSignatureFile(signatureBytes)
        // Any exception from key decoding or verification becomes false, so a malformed public key
        // is reported as SIGNATURE_INVALID with the detail "verify".
        val ok = try {
            val key = decodeCanonicalBase64(publicKeyB64, B64_KEY_RE, 32)
            val verifier = Ed25519Signer()
            verifier.init(false, Ed25519PublicKeyParameters(key, 0))
            verifier.update(manifestBytes, 0, manifestBytes.size)
            verifier.verifySignature(signature)
        } catch (_: Exception) {
            false
        }
        if (!ok) fail(ManifestRejection.SIGNATURE_INVALID, "verify")
    }

    private fun parseSignatureFile(bytes: ByteArray): ByteArray {
        // Exactly 88 Base64 characters followed by one LF: a CRLF ending (90 bytes) or a missing
        // newline (88 bytes) fails here.
        if (bytes.size != SIGNATURE_FILE_BYTES || bytes[SIGNATURE_FILE_BYTES - 1] != '\n'.code.toByte()) {
            fail(ManifestRejection.SIGNATURE_INVALID, "format")
        }
        // ISO-8859-1 maps each byte to one char, so non-ASCII bytes cannot raise decoding errors
        // and are rejected by the regex instead.
        val text = String(bytes, 0, bytes.size - 1, Charsets.ISO_8859_1)
        return try {
            decodeCanonicalBase64(text, B64_SIGNATURE_RE, 64)
        } catch (_: IllegalArgumentException) {
            fail(ManifestRejection.SIGNATURE_INVALID, "format")
        }
    }

    /**
     * Streng kanonisches Base64: nur das exakte Regex-Muster und ein
     * Rundlauf byte-genau — keine Whitespaces, keine alternativen
     * Alphabete, keine malleable Paddings.
     */
    private fun decodeCanonicalBase64(text: String, shape: Regex, length: Int): ByteArray {
        require(shape.matches(text))
        val bytes = Base64.getDecoder().decode(text)
        // The re-encoding comparison rejects spare padding bits. The 43 key characters carry 258
        // bits for 256 bits of key, so several final characters decode to the same bytes, but only
        // one re-encodes identically.
        require(bytes.size == length && Base64.getEncoder().encodeToString(bytes) == text)
        return bytes
    }

    // -- Schema ----------------------------------------------------------

    private class Reject(val reason: ManifestRejection, val detail: String?) :
        Exception(null, null, false, false)

    /**
     * fail has type Nothing, so callers can use it in expression positions such as the catch
     * branches. Reject is built with suppression and stack traces disabled.
     */
    @Suppress("UNREACHABLE_CODE")
    private fun fail(reason: ManifestRejection, detail: String? = null): Nothing =
        throw Reject(reason, detail)

    private fun schema(detail: String): Nothing = fail(ManifestRejection.SCHEMA_INVALID, detail)

    internal fun parse(bytes: ByteArray): UpdateManifest {
        /**
         * The REPORT actions make malformed or unmappable UTF-8 throw instead of being replaced,
         * which turns into SCHEMA_INVALID "not-utf8".
         */
        val text = try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        } catch (_: CharacterCodingException) {
            schema("not-utf8")
        }
        /**
         * A leading byte order mark survives decoding as U+FEFF and is rejected explicitly.
         */
        if (text.isNotEmpty() && text[0] == '\uFEFF') schema("bom")

        /**
         * Reader also runs validate, so the manifest is format-checked before the round trip.
         */
        val manifest = Reader(text).readManifest()

        // Rundlauf: nur streng kanonische Bytestreams bestehen.
        if (canonicalJson(manifest) != text) schema("non-canonical")
        return manifest
    }

    private fun quote(s: String): String {
        val out = StringBuilder("\"")
        for (c in s) {
            when (c) {
                '"' -> out.append("\\\"")
                '\\' -> out.append("\\\\")
                '\b' -> out.append("\\b")
                '\u000C' -> out.append("\\f")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\t' -> out.append("\\t")
                else -> out.append(
                    if (c.code < 0x20) "\\" + "u%04x".format(c.code) else c.toString()
                )
            }
        }
        return out.append('"').toString()
    }

    /**
     * No whitespace, decimal Longs and bare true/false, so the only accepted manifest text is this
     * exact single-line form.
     */
    internal fun canonicalJson(m: UpdateManifest): String =
        "{" +
            "\"packageName\":${quote(m.packageName)}," +
            "\"version\":${quote(m.version)}," +
            "\"versionCode\":${m.versionCode}," +
            "\"sha256\":${quote(m.sha256)}," +
            "\"certSha256\":${quote(m.certSha256)}," +
            "\"size\":${m.size}," +
            "\"releaseNotes\":${quote(m.releaseNotes)}," +
            "\"securityFix\":${m.securityFix}" +
            "}"

    private fun validate(m: UpdateManifest) {
        if (m.packageName.isEmpty() || m.packageName.length > 200) schema("format:packageName")
        if (!VERSION_RE.matches(m.version)) schema("format:version")
        if (m.versionCode !in 1..MAX_VERSION_CODE) schema("format:versionCode")
        if (!HEX64_RE.matches(m.sha256)) schema("format:sha256")
        if (!HEX64_RE.matches(m.certSha256)) schema("format:certSha256")
        // Only the lower bound is checked here; the upper bound is applied in evaluate.
        if (m.size < 1) schema("format:size")
        if (m.releaseNotes.length > MAX_NOTES) schema("format:releaseNotes-length")
        var i = 0
        while (i < m.releaseNotes.length) {
            val c = m.releaseNotes[i]
            // LF is the only permitted control char; tab, CR and DEL (0x7F) are rejected.
            if ((c.code < 0x20 && c != '\n') || c.code == 0x7F) schema("format:releaseNotes-control")
            when {
                // A high surrogate must be followed by a low one, and the pair is skipped
                // together; a lone low surrogate is rejected.
                c.isHighSurrogate() -> {
                    i++
                    if (i >= m.releaseNotes.length || !m.releaseNotes[i].isLowSurrogate()) {
                        schema("format:releaseNotes-surrogate")
                    }
                }
                c.isLowSurrogate() -> schema("format:releaseNotes-surrogate")
            }
            i++
        }
    }

    /** Strenger Mini-Parser für das kanonische Flat-Objekt. */
    private class Reader(private val text: String) {
        /**
         * Cursor into text, advanced by every read; each helper calls schema at the end of input.
         */
        private var pos = 0

        private fun expect(ch: Char) {
            if (pos >= text.length || text[pos] != ch) schema("syntax")
            pos++
        }

        private fun readString(): String {
            expect('"')
            val out = StringBuilder()
            while (true) {
                if (pos >= text.length) schema("syntax")
                val c = text[pos++]
                if (c == '"') return out.toString()
                if (c == '\\') {
                    if (pos >= text.length) schema("syntax")
                    when (val esc = text[pos++]) {
                        '"' -> out.append('"')
                        '\\' -> out.append('\\')
                        '/' -> out.append('/')
                        'b' -> out.append('\b')
                        'f' -> out.append('\u000C')
                        'n' -> out.append('\n')
                        'r' -> out.append('\r')
                        't' -> out.append('\t')
                        'u' -> {
                            if (pos + 4 > text.length) schema("syntax")
                            val hex = text.substring(pos, pos + 4)
                            if (hex.any { it !in "0123456789abcdefABCDEF" }) schema("syntax")
                            out.append(hex.toInt(16).toChar())
                            pos += 4
                        }
                        else -> schema("syntax")
                    }
                } else {
                    if (c.code < 0x20) schema("syntax")
                    out.append(c)
                }
            }
        }

        private fun readInteger(): Long {
            val start = pos
            // No sign is accepted, so negative numbers are syntax errors. At most 10 digits are
            // allowed, so the value always fits in a Long.
            if (pos >= text.length || text[pos] != '0') {
                if (pos >= text.length || text[pos] !in '1'..'9') schema("syntax")
                while (pos < text.length && text[pos] in '0'..'9') pos++
                if (pos - start > 10) schema("syntax")
            } else {
                pos++
            }
            // Rejects leading zeros ("007" stops after "0" and sees a digit), fractions and
            // exponents.
            if (pos < text.length && (text[pos] in '0'..'9' || text[pos] in ".eE+-")) {
                schema("syntax")
            }
            return text.substring(start, pos).toLong()
        }

        fun readManifest(): UpdateManifest {
            expect('{')
            val entries = ArrayList<Pair<String, Any>>()
            // An empty object is reported as missing fields rather than as a syntax error.
            if (pos < text.length && text[pos] == '}') schema("missing-field")
            while (true) {
                val key = readString()
                expect(':')
                // Dispatch uses the first char only; a literal such as "trueX" passes here but
                // then fails at the following expect or at the end check.
                val value: Any = when {
                    pos < text.length && text[pos] == '"' -> readString()
                    text.startsWith("true", pos) -> { pos += 4; true }
                    text.startsWith("false", pos) -> { pos += 5; false }
                    else -> readInteger()
                }
                entries.add(key to value)
                // Stops as soon as a ninth entry appears, so the loop runs at most nine times.
                if (entries.size > FIELDS.size) schema("unknown-field")
                if (pos < text.length && text[pos] == ',') {
                    pos++
                    continue
                }
                break
            }
            expect('}')
            // Trailing data after the closing brace is rejected, including whitespace or a
            // newline.
            if (pos != text.length) schema("syntax")

            val seen = HashSet<String>()
            for ((key, _) in entries) {
                // Duplicates are detected before unknown keys, and that order decides the reported
                // detail.
                if (!seen.add(key)) schema("duplicate-field")
                if (key !in FIELDS) schema("unknown-field")
            }
            for (field in FIELDS) if (field !in seen) schema("missing-field")
            // After the checks above, entries holds exactly the eight distinct known keys, so this
            // index comparison enforces the FIELDS order.
            for (i in entries.indices) {
                if (entries[i].first != FIELDS[i]) schema("field-order")
            }

            val map = entries.toMap()
            for (field in FIELDS) {
                val value = map.getValue(field)
                // Each cast below matches the type checked in this loop.
                val typeOk = when (field) {
                    in STRING_FIELDS -> value is String
                    in BOOLEAN_FIELDS -> value is Boolean
                    else -> value is Long
                }
                if (!typeOk) schema("type:$field")
            }

            val manifest = UpdateManifest(
                packageName = map.getValue("packageName") as String,
                version = map.getValue("version") as String,
                versionCode = map.getValue("versionCode") as Long,
                sha256 = map.getValue("sha256") as String,
                certSha256 = map.getValue("certSha256") as String,
                size = map.getValue("size") as Long,
                releaseNotes = map.getValue("releaseNotes") as String,
                securityFix = map.getValue("securityFix") as Boolean,
            )
            validate(manifest)
            return manifest
        }
    }
}
