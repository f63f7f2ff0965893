/*
 * Result of an access check: allowed, possibly read-only, or denied with a message.
 */
package de.rallarix.gedaechtnistraining.license

sealed class AccessDecision {
    data class Allowed(val readOnly: Boolean) : AccessDecision()
    data class Denied(val message: String) : AccessDecision()
}
