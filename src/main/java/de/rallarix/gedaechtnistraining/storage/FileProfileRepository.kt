/*
 * Stores training profiles, sessions, templates and run results as JSON files under a base
 * directory. Each profile lives in a folder named by the SHA-256 hex of its normalized id under
 * patients/.profiles-v2, and plain-named folders directly under patients are listed too. Every
 * path goes through checked, which keeps it inside the base directory and refuses symbolic links
 * along the way. Reads for loading tolerate damaged files and count them into loadIssues, which
 * beginLoad clears and drainLoadWarnings reports; reads before a write fail instead, so a damaged
 * file is never overwritten. Public mutators run inside operation and return a success flag or an
 * error message rather than throwing.
 */
package de.rallarix.gedaechtnistraining.storage

import android.content.Context
import de.rallarix.gedaechtnistraining.license.HostMessages
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.text.Normalizer
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Held around every read-modify-write of a stored array, across all repositories, so two saves to
 * the same file cannot both start from the old array and lose one of the entries.
 */
private val writeLock = Any()

class FileProfileRepository(baseDir: File) : ProfileRepository {
    /**
     * The Context constructor roots all storage in the app's private files directory.
     */
    constructor(context: Context) : this(context.filesDir)

    /**
     * The base is absolute and normalized, so the prefix checks in checked compare clean path
     * segments without "." or ".." parts.
     */
    private val base = baseDir.absoluteFile.normalize()
    /**
     * Links inside the base path itself are resolved once here, for comparison with the canonical
     * form of each checked path.
     */
    private val canonicalBase = base.canonicalFile
    private val corruptMessage =
        "Gespeicherte Datei ist beschädigt; das neue Ergebnis wurde nicht gespeichert. Bitte den Support kontaktieren."
    /**
     * Counts unreadable files per kind, in the order the kinds were first hit; every access is
     * synchronized on the map itself.
     */
    private val loadIssues = linkedMapOf<String, Int>()

    // Rejects paths outside the base directory or reached through a symbolic link.
    private fun checked(f: File): File {
        // Normalizing first removes ".." segments, so a path like base/../x fails the prefix test
        // on the next line.
        val file = f.absoluteFile.normalize()
        require(file.toPath().startsWith(base.toPath())) { "Unsicheres Profilverzeichnis." }
        var current = base
        check(!Files.isSymbolicLink(current.toPath())) { "Unsicheres Profilverzeichnis." }
        // Each component from the base down is tested on its own, because Files.isSymbolicLink
        // only looks at the last element; a link at any intermediate directory is refused.
        for (part in base.toPath().relativize(file.toPath())) {
            current = File(current, part.toString())
            check(!Files.isSymbolicLink(current.toPath())) { "Unsicheres Profilverzeichnis." }
        }
        // The canonical comparison resolves every link the filesystem reports, so the target must
        // still lie under canonicalBase after the lexical checks pass.
        require(file.canonicalFile.toPath().startsWith(canonicalBase.toPath())) { "Unsicheres Profilverzeichnis." }
        return file
    }
    private fun child(dir: File, name: String) = checked(File(dir, name))
    private fun mkdir(dir: File) {
        checked(dir)
        // The path is checked both before and after creation, so a directory that exists as, or
        // under, a symbolic link is rejected either way.
        check(dir.isDirectory || dir.mkdirs()) { "Verzeichnis konnte nicht erstellt werden." }
        checked(dir)
    }
    /**
     * listFiles gives null when the path cannot be listed as a directory; this is turned into an
     * exception instead of an empty listing.
     */
    private fun entries(dir: File) = checked(dir).listFiles() ?: throw IllegalStateException("Verzeichnis konnte nicht gelesen werden.")

    /**
     * Returns fallback only when the file is missing. A blank file, a parse error or any text
     * after the first JSON value all throw, so a truncated or concatenated file counts as damaged.
     */
    private fun read(file: File, fallback: Any?): Any? {
        checked(file)
        if (!file.exists()) return fallback
        val text = file.readText(Charsets.UTF_8)
        if (text.isBlank()) throw IllegalStateException("Beschädigte JSON-Datei: ${file.name}")
        val tokener = JSONTokener(text)
        val value = tokener.nextValue()
        if (tokener.nextClean() != '\u0000') throw IllegalStateException("Beschädigte JSON-Datei: ${file.name}")
        return value
    }

    /**
     * Each public load calls this first, so the warnings describe only the current load.
     */
    private fun beginLoad() = synchronized(loadIssues) { loadIssues.clear() }
    private fun noteUnreadable(kind: String) = synchronized(loadIssues) { loadIssues[kind] = (loadIssues[kind] ?: 0) + 1 }
    /**
     * Emits one object per kind, e.g. {"kind":"sessions","files":2}, and clears the counts under
     * the same lock, so no count is reported twice.
     */
    override fun drainLoadWarnings(): JSONArray =
        JSONArray().also { array ->
            synchronized(loadIssues) {
                for ((kind, files) in loadIssues) array.put(JSONObject().put("kind", kind).put("files", files))
                loadIssues.clear()
            }
        }

    /**
     * Read failures return the fallback, and a non-null kind records them, so the caller gets
     * partial data plus a warning. An IllegalArgumentException from checked is not caught and
     * reaches the caller.
     */
    private fun readForLoad(file: File, fallback: Any?, kind: String? = null): Any? {
        checked(file)
        return try {
            read(file, fallback)
        } catch (_: IOException) {
            if (kind != null) noteUnreadable(kind)
            fallback
        } catch (_: JSONException) {
            if (kind != null) noteUnreadable(kind)
            fallback
        } catch (_: IllegalStateException) {
            if (kind != null) noteUnreadable(kind)
            fallback
        }
    }

    /**
     * Used before every read-modify-write. A missing file gives an empty array, but a damaged file
     * or a non-array top-level value fails with corruptMessage, so existing entries are never
     * replaced by a fresh array.
     */
    private fun arrayForWrite(file: File): JSONArray {
        checked(file)
        return try {
            read(file, JSONArray()) as? JSONArray ?: throw IllegalStateException(corruptMessage)
        } catch (_: IOException) {
            throw IllegalStateException(corruptMessage)
        } catch (_: JSONException) {
            throw IllegalStateException(corruptMessage)
        } catch (_: IllegalStateException) {
            throw IllegalStateException(corruptMessage)
        }
    }

    private fun write(file: File, value: Any?) {
        checked(file)
        mkdir(file.parentFile!!)
        // The temporary name starts with a dot and carries a random UUID, so concurrent writers
        // get distinct files and none matches the sessions file pattern.
        val tmp = child(file.parentFile!!, ".${file.name}.${UUID.randomUUID()}.tmp")
        try {
            FileOutputStream(tmp).use { out ->
                val json = when (value) {
                    is JSONObject -> value.toString(2)
                    is JSONArray -> value.toString(2)
                    else -> throw IllegalStateException("Ungültiges JSON.")
                }
                out.write(json.toByteArray(Charsets.UTF_8))
                // Syncing the descriptor before the move puts the contents on disk before the file
                // takes the target's name.
                out.fd.sync()
            }
            checked(tmp)
            checked(file)
            try {
                // ATOMIC_MOVE swaps the target in one step, so readers see either the old file or
                // the complete new one; if the filesystem cannot do this, the move fails rather
                // than copying.
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } catch (_: Exception) {
                throw IllegalStateException("Datei konnte nicht ersetzt werden.")
            }
        } finally {
            // After a failure the temporary file is removed; after a successful move it no longer
            // exists.
            if (tmp.exists()) tmp.delete()
        }
    }
    /**
     * Gives 64 lowercase hex characters, matching the folder filter in profiles; masking with 255
     * maps negative bytes to 0..255, e.g. byte -1 becomes "ff".
     */
    private fun hash(id: String) = MessageDigest.getInstance("SHA-256").digest(id.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it.toInt() and 255) }
    /**
     * Accepts only strings that are non-empty after JsText.trim, at most 200 characters before
     * trimming and free of codes 0..31 and 127. The result is trimmed and in NFC, so composed and
     * decomposed spellings share one id and one hash.
     */
    override fun normalizeProfileId(raw: Any?): String =
        if (raw is String && JsText.trim(raw).isNotEmpty() && raw.length <= 200 && raw.none { it.code < 32 || it.code == 127 }) {
            Normalizer.normalize(JsText.trim(raw), Normalizer.Form.NFC)
        } else {
            throw IllegalArgumentException("Ungültige Profilkennung.")
        }

    private fun profiles(report: Boolean = false): List<Pair<String, File>> {
        val patients = child(base, "patients")
        if (!patients.exists()) return emptyList()
        if (!patients.isDirectory) throw IllegalStateException("Unsicheres Profilverzeichnis.")
        val result = mutableListOf<Pair<String, File>>()
        for (dir in entries(patients)) {
            // Plain-named folders use their name as the id as it stands, with no normalization or
            // hash check, and only ASCII letters, digits, underscore and hyphen are accepted.
            if (!Files.isSymbolicLink(dir.toPath()) && dir.isDirectory && dir.name.matches(Regex("[a-zA-Z0-9_-]+"))) result.add(dir.name to checked(dir))
        }

        val index = child(patients, ".profiles-v2")
        if (index.exists()) {
            if (!index.isDirectory) throw IllegalStateException("Unsicheres Profilverzeichnis.")
            for (dir in entries(index)) {
                if (Files.isSymbolicLink(dir.toPath()) || !dir.isDirectory || !dir.name.matches(Regex("[a-f0-9]{64}"))) continue
                val file = File(dir, "profile.json")
                if (Files.isSymbolicLink(file.toPath())) continue
                val value = readForLoad(checked(file), null, if (report) "profiles" else null)
                val id = (value as? JSONObject)?.opt("id") as? String
                // A hashed folder counts only if its stored id hashes back to its own name; other
                // readable profile files are skipped and, when report is set, counted as
                // unreadable profiles.
                if (id != null && hash(id) == dir.name) {
                    // Ids that fail normalization are skipped without a warning.
                    val normalized = try { normalizeProfileId(id) } catch (_: IllegalArgumentException) { continue }
                    result.add(normalized to checked(dir))
                } else if (report && value != null) noteUnreadable("profiles")
            }
        }
        return result
    }
    private fun profile(raw: String, create: Boolean = true): File {
        val id = normalizeProfileId(raw)
        // A plain-named folder and a hashed folder can carry the same id; more than one match is
        // refused instead of being merged.
        val matches = profiles().filter { it.first == id }
        if (matches.size > 1) {
            throw IllegalStateException("Mehrdeutige Profilkennung \"$id\". Bestände durch den Support zuordnen lassen; es wurden keine Daten zusammengeführt.")
        }
        if (matches.size == 1) return checked(matches[0].second)
        if (!create) throw IllegalStateException("Im Lesemodus können nur vorhandene Profile geöffnet werden.")

        // New profiles are created only in the hashed layout.
        val dir = child(child(child(base, "patients"), ".profiles-v2"), hash(id))
        mkdir(dir)
        val file = child(dir, "profile.json")
        // A profile.json that listing skipped must still parse and hold exactly this id; otherwise
        // creation stops instead of overwriting it.
        if (file.exists()) {
            val parsed = try {
                read(file, null) as? JSONObject
            } catch (_: IOException) {
                throw IllegalStateException(corruptMessage)
            } catch (_: JSONException) {
                throw IllegalStateException(corruptMessage)
            } catch (_: IllegalStateException) {
                throw IllegalStateException(corruptMessage)
            }
            val stored = parsed?.opt("id") as? String ?: throw IllegalStateException(corruptMessage)
            check(stored == id) { "Profilzuordnung beschädigt." }
            return dir
        }
        write(file, JSONObject().put("id", id))
        return dir
    }
    /**
     * The directory is discarded; the call only validates, creates or rejects the profile.
     */
    override fun resolveProfile(profileId: String, create: Boolean) { profile(profileId, create) }
    private fun global() = child(child(base, "trainingsablaeufe"), "templates.json")

    override fun hasStoredData() = profiles().isNotEmpty() || global().exists()

    /**
     * A missing file gives an empty array with no warning. A readable file whose top-level value
     * is not an array is counted once, since readForLoad already counted any failed read.
     */
    private fun arrayForLoad(file: File, kind: String): JSONArray {
        val value = readForLoad(file, JSONArray(), kind)
        return value as? JSONArray ?: run {
            if (value != null && file.exists()) noteUnreadable(kind)
            JSONArray()
        }
    }

    /**
     * Any exception becomes {"success":false,"error":message}; an exception without a message gets
     * a generic text.
     */
    private fun operation(block: () -> Unit): JSONObject = try { block(); JSONObject().put("success", true) } catch (e: Exception) { JSONObject().put("success", false).put("error", e.message ?: "Fehler") }

    private fun timestampValue(value: Any?): Double? {
        if (value == null || value === JSONObject.NULL) return null
        // Values below 1e11 are taken as seconds and converted to milliseconds.
        if (value is Number) return value.toDouble().let { if (it < 100_000_000_000.0) it * 1000 else it }
        if (value !is String) return null
        (if (value.trim().isEmpty()) 0.0 else value.trim().toDoubleOrNull())?.let {
            return if (it < 100_000_000_000.0) it * 1000 else it
        }
        // Other strings are tried in turn as an instant, an offset date-time, a plain date at UTC
        // midnight and a local date-time in the device zone; anything else gives null.
        return try {
            Instant.parse(value).toEpochMilli().toDouble()
        } catch (_: Exception) {
            try {
                OffsetDateTime.parse(value).toInstant().toEpochMilli().toDouble()
            } catch (_: Exception) {
                try {
                    LocalDate.parse(value).atStartOfDay(ZoneId.of("UTC")).toInstant().toEpochMilli().toDouble()
                } catch (_: Exception) {
                    try {
                        LocalDateTime.parse(value).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli().toDouble()
                    } catch (_: Exception) {
                        null
                    }
                }
            }
        }
    }

    private fun timestamp(session: JSONObject): Double {
        // The first key that parses wins, in the order timestamp, endedAt, startedAt; sessions
        // with none of them get 0 and sort first.
        for (key in listOf("timestamp", "endedAt", "startedAt")) {
            timestampValue(session.opt(key))?.let { return it }
        }
        return 0.0
    }

    private fun year(session: JSONObject): Int {
        // Only the first key that is present is used; if it fails to parse, later keys are not
        // tried.
        val raw = listOf("timestamp", "endedAt", "startedAt").map { session.opt(it) }.firstOrNull {
            it != null && it !== JSONObject.NULL
        }
        return try {
            val milliseconds = timestampValue(raw).takeIf { it != null && it.isFinite() }
                ?: throw IllegalArgumentException()
            val value = Instant.ofEpochMilli(milliseconds.toLong()).atZone(ZoneId.systemDefault()).year
            // Years outside 1970..3000 fall back to the current year, as do missing or non-finite
            // values, so every session gets a year file.
            if (value !in 1970..3000) LocalDate.now().year else value
        } catch (_: Exception) {
            LocalDate.now().year
        }
    }
    override fun saveSession(patientId: String, session: JSONObject): Any = operation {
        check(patientId.isNotEmpty()) { "Profile ID is required" }
        // A non-null violation message is thrown by error, and operation reports it as the failure
        // text.
        SessionLimits.violation(session)?.let { error(it) }
        // Sessions are split by year, e.g. a timestamp of 1.7e12 lands in sessions-2023.json.
        val file = child(profile(patientId), "sessions-${year(session)}.json")
        synchronized(writeLock) {
            val array = arrayForWrite(file)
            array.put(session)
            write(file, array)
        }
    }
    override fun loadSessions(patientId: String): Any {
        beginLoad()
        if (patientId.isEmpty()) return JSONArray()
        // Calls profile with create left at true, so loading for an unknown id creates its folder.
        // Merges sessions.json and every sessions-*.json, drops duplicates by id (or by full text
        // when the id is missing or empty) and sorts by timestamp.
        return entries(profile(patientId)).filter { file -> !Files.isSymbolicLink(file.toPath()) && file.isFile && (file.name == "sessions.json" || Regex("sessions-.*\\.json").matches(file.name)) }.flatMap { file ->
            val array = arrayForLoad(file, "sessions")
            (0 until array.length()).mapNotNull { array.opt(it) as? JSONObject }
        }.distinctBy { session -> session.opt("id").let { if (it == null || it === JSONObject.NULL || it == "") "raw:$session" else "id:$it" } }.sortedBy(::timestamp).let { JSONArray(it) }
    }

    override fun listPatients(): Any {
        beginLoad()
        // distinct is needed because one id can appear in both the plain and the hashed layout.
        return JSONArray(profiles(report = true).map { it.first }.distinct())
    }

    private fun assertNoSymlinks(file: File) {
        checked(file)
        // The whole tree is walked before any deletion, so a link found deep inside stops the
        // delete before it starts.
        if (file.isDirectory) entries(file).forEach(::assertNoSymlinks)
    }
    /**
     * Deletes depth-first; each entry is re-checked and must be removed, or the walk stops with an
     * error.
     */
    private fun removeTree(file: File) { checked(file); if (file.isDirectory) entries(file).forEach(::removeTree); check(file.delete()) { "Datei konnte nicht gelöscht werden." } }
    override fun deletePatientData(patientId: String) = operation { check(patientId.isNotEmpty()) { "Profile ID is required" }; val dir = profile(patientId); assertNoSymlinks(dir); removeTree(dir) }

    override fun clearPatientSessions(patientId: String) = operation {
        check(patientId.isNotEmpty()) { "Profile ID is required" }
        val dir = profile(patientId)
        assertNoSymlinks(dir)
        // Only top-level session and run-result files are removed, so profile.json and the
        // profile's templates remain.
        entries(dir).forEach { file ->
            if (file.isFile && (file.name == "sessions.json" || file.name == "ablauf-results.json" || Regex("sessions-.*\\.json").matches(file.name))) {
                checked(file)
                check(file.delete()) { "Datei konnte nicht gelöscht werden." }
            }
        }
    }

    override fun getDataPath(): Any = HostMessages.DATA_PATH.text

    private fun canonical(record: Any?, id: String): Any? =
        if (record is JSONObject) try { if (normalizeProfileId(record.opt("profileId")) == id) JSONObject(record.toString()).put("profileId", id) else record } catch (_: Exception) { record } else record

    override fun loadAblaufTemplates(profileId: String?): Any? {
        beginLoad()
        val result = JSONArray()
        // Global templates come first, followed by the profile's templates; a non-empty profileId
        // creates the profile if it is missing.
        val global = arrayForLoad(global(), "templates")
        for (i in 0 until global.length()) result.put(global.opt(i))
        if (!profileId.isNullOrEmpty()) {
            val id = normalizeProfileId(profileId)
            val profileArray = arrayForLoad(child(profile(id), "ablauf-templates.json"), "templates")
            for (i in 0 until profileArray.length()) result.put(canonical(profileArray.opt(i), id))
        }
        return result
    }

    override fun saveAblaufTemplate(template: JSONObject) = operation {
        check(JsText.truthy(template.opt("id"))) { "Template data with ID is required" }
        // Only a scope of exactly "global" writes to the shared file; any other or missing scope
        // needs a profileId.
        val file = if (template.opt("scope") == "global") {
            global()
        } else {
            check(template.has("profileId")) { "Profile ID is required for profile-scoped templates" }
            child(profile(normalizeProfileId(template.opt("profileId"))), "ablauf-templates.json")
        }
        synchronized(writeLock) {
            val array = arrayForWrite(file)
            // Raw id values are compared with equals; a match is replaced in place so order is kept,
            // otherwise the template is appended.
            val index = (0 until array.length()).firstOrNull { (array.opt(it) as? JSONObject)?.opt("id") == template.opt("id") }
            if (index == null) array.put(template) else array.put(index, template)
            write(file, array)
        }
    }

    override fun deleteAblaufTemplate(templateId: String, scope: String?, profileId: String?) = operation {
        check(templateId.isNotEmpty()) { "Template ID is required" }
        val file = if (scope == "global") {
            global()
        } else {
            if (profileId.isNullOrEmpty()) throw IllegalStateException("Profile ID is required for profile-scoped templates")
            child(profile(profileId), "ablauf-templates.json")
        }
        // A missing file means there is nothing to delete, and the file is rewritten only when an
        // entry was actually removed.
        if (file.exists()) synchronized(writeLock) {
            val array = arrayForWrite(file)
            val updated = JSONArray()
            for (i in 0 until array.length()) if ((array.opt(i) as? JSONObject)?.opt("id") != templateId) updated.put(array.opt(i))
            if (updated.length() != array.length()) write(file, updated)
        }
    }

    private fun valid(result: Any?, profileId: String): Boolean {
        val r = result as? JSONObject ?: return false
        fun text(key: String) = (r.opt(key) as? String)?.let { it.length <= 500 } == true
        fun number(v: Any?) = v is Number && v.toDouble().isFinite() && v.toDouble() >= 0
        // count accepts whole numbers from 0 to 10000, e.g. 3.0 passes and 3.5 fails.
        fun count(v: Any?) = number(v) && (v as Number).toDouble().let { it <= 10_000 && it % 1.0 == 0.0 }
        // profileId must equal the given id exactly; saving compares against the raw argument,
        // while loading compares after canonical has normalized it.
        if (!text("id") || r.optString("id").isEmpty() || !text("profileId") || r.opt("profileId") != profileId || !text("templateName")) return false
        val started = r.opt("startedAt")
        val ended = r.opt("endedAt")
        // Both times must be finite and non-negative, with endedAt no earlier than startedAt and
        // at most 8.64e15.
        if (!number(started) || !number(ended) || (ended as Number).toDouble() < (started as Number).toDouble() || ended.toDouble() > 8_640_000_000_000_000.0) return false
        if (r.opt("completed") !is Boolean || !count(r.opt("completedSteps")) || !count(r.opt("totalSteps"))) return false
        val completed = (r.opt("completedSteps") as Number).toInt()
        val total = (r.opt("totalSteps") as Number).toInt()
        val steps = r.opt("stepResults") as? JSONArray ?: return false
        // A result with totalSteps 3 is rejected if it has 4 completed steps or 4 stepResults
        // entries.
        if (completed > total || steps.length() > total) return false
        for (i in 0 until steps.length()) {
            val step = steps.opt(i) as? JSONObject ?: return false
            val key = step.opt("gameKey") as? String ?: return false
            // Each step needs a key of 1 to 50 characters starting with a lowercase letter, a mode
            // of duration or rounds, and non-negative targetValue and actualDurationMs.
            if (!key.matches(Regex("[a-z][a-z0-9_-]{0,49}")) || step.opt("mode") !in listOf("duration", "rounds") || !number(step.opt("targetValue")) || !number(step.opt("actualDurationMs"))) return false
        }
        return true
    }

    override fun loadAblaufResults(profileId: String): Any? {
        beginLoad()
        if (profileId.isEmpty()) return JSONArray()
        val id = normalizeProfileId(profileId)
        val source = arrayForLoad(child(profile(id), "ablauf-results.json"), "results")
        // Entries that fail valid are dropped without adding a load warning.
        return JSONArray().also { output -> for (i in 0 until source.length()) canonical(source.opt(i), id).takeIf { valid(it, id) }?.let(output::put) }
    }

    override fun saveAblaufResult(profileId: String, result: JSONObject) = operation {
        check(profileId.isNotEmpty()) { "Profile ID is required" }
        // Validation uses the raw profileId, so the result's profileId must match the argument as
        // passed, even where trimming or NFC would change it.
        if (!valid(result, profileId)) error("Ungültiges Ablauf-Ergebnis.")
        val file = child(profile(profileId), "ablauf-results.json")
        synchronized(writeLock) {
            val array = arrayForWrite(file)
            array.put(result)
            write(file, array)
        }
    }
}
