package de.rallarix.gedaechtnistraining.license

/**
 * Time source boundary: every call returns a fresh [ClockObservation].
 */
interface ClockSource {
    /**
     * Each call reads the clock anew, so two calls may disagree.
     */
    fun observe(key: String?, fingerprint: String?): ClockObservation
}
