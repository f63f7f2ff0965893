/*
 * Per-binding JSON storage for anchor records; both calls may throw, which TimeClock catches.
 */
package de.rallarix.gedaechtnistraining.license

import org.json.JSONObject

interface TimeVault {
    @Throws(Exception::class)
    fun read(binding: String): JSONObject?
    @Throws(Exception::class)
    fun write(binding: String, value: JSONObject)
}
