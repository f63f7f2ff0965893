/*
 * Declares the licence operations the app calls, returning JSON results and an AccessDecision from
 * authorize. unpublish and close default to doing nothing, so implementations need not define
 * them.
 */
package de.rallarix.gedaechtnistraining.license

import org.json.JSONException
import org.json.JSONObject

/**
 * The app-facing license facade.
 */
interface LicenseService {
    fun prepare()

    fun validate(): JSONObject
    @Throws(JSONException::class)
    fun getState(): JSONObject

    @Throws(JSONException::class)
    fun enforce(): StateChange?

    fun unpublish(change: StateChange) {}

    fun authorize(channel: String, profileIds: List<String>): AccessDecision
    fun activate(licenseKey: String): JSONObject
    fun deactivate(): JSONObject
    @Throws(JSONException::class)
    fun partnerGetCode(): JSONObject
    @Throws(JSONException::class)
    fun getTier(): JSONObject
    @Throws(JSONException::class)
    fun demoStatus(): JSONObject
    @Throws(JSONException::class)
    fun checkSafeStorage(): JSONObject
    fun close() {}
}
