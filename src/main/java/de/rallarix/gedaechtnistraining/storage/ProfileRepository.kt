/*
 * Declares the storage contract for profiles, patient sessions, Ablauf templates and Ablauf
 * results, all addressed by string ids, with most calls returning untyped Any values for the
 * caller to interpret. Only drainLoadWarnings has a body, and it returns a fresh empty JSONArray
 * unless an implementation overrides it.
 */
package de.rallarix.gedaechtnistraining.storage

import org.json.JSONArray
import org.json.JSONObject

interface ProfileRepository {
    fun normalizeProfileId(raw: Any?): String
    fun resolveProfile(profileId: String, create: Boolean)
    fun listPatients(): Any
    fun hasStoredData(): Boolean
    fun deletePatientData(patientId: String): Any
    fun loadSessions(patientId: String): Any?
    fun saveSession(patientId: String, session: JSONObject): Any
    fun clearPatientSessions(patientId: String): Any
    fun loadAblaufTemplates(profileId: String?): Any?
    fun saveAblaufTemplate(template: JSONObject): Any
    fun deleteAblaufTemplate(templateId: String, scope: String?, profileId: String?): Any
    fun loadAblaufResults(profileId: String): Any?
    fun saveAblaufResult(profileId: String, result: JSONObject): Any
    fun getDataPath(): Any?

    /** Gesammelte Ladewarnungen; standardmäßig keine. */
    fun drainLoadWarnings(): JSONArray {
        return JSONArray()
    }
}
