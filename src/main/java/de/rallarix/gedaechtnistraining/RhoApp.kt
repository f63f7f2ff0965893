/*
 * Exposes a lazily created, possibly null update controller for the whole application.
 */
package de.rallarix.gedaechtnistraining

import android.app.Application
import de.rallarix.gedaechtnistraining.update.UpdateController

class RhoApp : Application() {
    val updates: UpdateController? by lazy { UpdateController.create(this) }
}
