package de.rallarix.gedaechtnistraining

import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.webkit.WebView
import androidx.activity.ComponentActivity

/**
 * Web View that asks the software keyboard not to learn typed text from it.
 */
internal class ProtectedWebView(activity: ComponentActivity) : WebView(activity) {
    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        val connection = super.onCreateInputConnection(outAttrs)
        // The flag is OR-ed in after super has filled outAttrs, so the page's own editor settings
        // stay and are only extended.
        outAttrs.imeOptions = outAttrs.imeOptions or EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
        return connection
    }
}
