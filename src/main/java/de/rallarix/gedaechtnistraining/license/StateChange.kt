package de.rallarix.gedaechtnistraining.license

import org.json.JSONObject

/**
 * Redigierter Zustand plus Entscheidung, ob das Dokument neu geladen werden soll.
 */
data class StateChange(
    val redactedState: JSONObject,
    val reloadDocument: Boolean,
)
