package de.rallarix.gedaechtnistraining.update

/**
 * Coarse, UI-facing phases of the update pipeline.
 */
enum class InstallPhase { NONE, CHECKING, PREPARING, SESSION, STUCK }
