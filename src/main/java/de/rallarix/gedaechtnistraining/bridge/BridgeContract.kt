/*
 * Holds the constants that both sides of the bridge share: the protocol version, the script object
 * name, the origin the app document loads from, the message and export size limits, and the
 * allowed channel and event names.
 */
package de.rallarix.gedaechtnistraining.bridge

/**
 * Channel and event names shared with the web application, plus the size
 * limits of the bridge.
 */
object BridgeContract {
    const val VERSION = 1
    const val JS_OBJECT_NAME = "rallarixHost"
    const val ORIGIN = "https://appassets.androidplatform.net"
    const val APP_DOCUMENT_URL = "$ORIGIN/assets/index.html"

    /** Maximum length of an encoded JSON bridge message. */
    const val MAX_MESSAGE_CHARS = 6 * 1024 * 1024 + 4096

    /**
     * Caps the decoded bytes of one export-chunk call; ExportTransfer also derives its Base64
     * length limit from this value.
     */
    const val EXPORT_CHUNK_BYTES = 64 * 1024
    const val EXPORT_MAX_BYTES = 25 * 1024 * 1024

    /**
     * Channels that BridgeDispatcher routes through license authorization and profile
     * normalization before they reach the repository.
     */
    val DATA_CHANNELS = setOf(
        "save-session", "load-sessions", "list-patients", "delete-patient-data",
        "clear-patient-sessions", "get-data-path", "load-ablauf-templates",
        "save-ablauf-template", "delete-ablauf-template", "load-ablauf-results",
        "save-ablauf-result",
    )

    val LICENSE_CHANNELS = setOf(
        "license-check-safe-storage", "license-get-state", "license-activate",
        "license-validate", "license-deactivate", "license-demo-status",
        "license-get-tier", "partner-get-code",
    )

    val HOST_CHANNELS = setOf(
        "install-update", "export-begin", "export-chunk", "export-commit",
        "export-abort", "host-ready", "open-third-party-licenses",
    )

    /**
     * The union of the three channel sets; BridgeDispatcher rejects a message whose method is
     * outside it.
     */
    val METHODS = DATA_CHANNELS + LICENSE_CHANNELS + HOST_CHANNELS

    val EVENTS = setOf(
        "license-state-changed", "update-downloaded",
        "update-verification-failed", "major-update-available", "lifecycle",
    )

    const val UPDATE_NONE_READY = "Es ist kein geprüftes Update bereit."
}
