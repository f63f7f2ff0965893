/*
 * Starts MainActivity under plain Robolectric, without the harness's WebView shadows, and expects
 * the webview_update text in an AlertDialog after the main looper goes idle.
 */
package de.rallarix.gedaechtnistraining

import android.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun withoutMessageListenerTheActivityAsksForAWebViewUpdate() {
        // use closes the controller once the block ends.
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            ShadowLooper.idleMainLooper()
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            val text = org.robolectric.Shadows.shadowOf(dialog).message.toString()
            assertEquals(controller.get().getString(R.string.webview_update), text)
        }
    }
}
