/*
 * Hides where the license JSON and its TimeVault are kept: readLicense may give null, while
 * writeLicense and clearLicense may throw.
 */
package de.rallarix.gedaechtnistraining.license

import org.json.JSONObject

interface LicenseStorage {
    fun isAvailable(): Boolean
    val vault: TimeVault
    val licenseDiscarded: Boolean get() = false
    fun readLicense(): JSONObject?
    @Throws(Exception::class)
    fun writeLicense(state: JSONObject)
    @Throws(Exception::class)
    fun clearLicense()
}
