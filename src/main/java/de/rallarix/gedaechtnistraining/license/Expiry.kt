/*
 * Pairs an expiry flag with the number of days still remaining.
 */
package de.rallarix.gedaechtnistraining.license

data class Expiry(val expired: Boolean, val remainingDays: Int)
