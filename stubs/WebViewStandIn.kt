/*
 * Stand-in for the WebView renderer's message channel, which Robolectric does not have: Robolectric
 * shadows of androidx.webkit's WebViewFeature and WebViewCompat report WEB_MESSAGE_LISTENER and keep
 * the listener the activity registers, and a WebView shadow plays the document load. [Page] plays
 * the page's side: it sends messages from an origin, and its reply proxy prints and keeps what the
 * host posts back. No page script runs here.
 */
package stubs

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import java.util.concurrent.CopyOnWriteArrayList

@Implements(WebViewFeature::class)
class ShadowWebViewFeature {
    companion object {
        @JvmStatic
        @Implementation
        fun isFeatureSupported(feature: String): Boolean = feature == WebViewFeature.WEB_MESSAGE_LISTENER
    }
}

@Implements(WebViewCompat::class)
class ShadowWebViewCompat {
    companion object {
        @JvmStatic
        @Implementation
        fun addWebMessageListener(
            webView: WebView,
            jsObjectName: String,
            allowedOriginRules: Set<String>,
            listener: WebViewCompat.WebMessageListener,
        ) {
            Page.listen(webView, jsObjectName, allowedOriginRules, listener)
        }
    }
}

/** Loads a document whenever the app loads or reloads one. */
@Implements(WebView::class)
class PageWebView : ShadowWebView() {
    @RealObject
    private lateinit var view: WebView

    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        Page.load(view, this, url)
    }

    @Implementation
    override fun reload() {
        super.reload()
        lastLoadedUrl?.let { Page.load(view, this, it) }
    }
}

/** The page's side of the channel. */
object Page {
    private class Listener(
        val view: WebView,
        val name: String,
        val origins: Set<String>,
        val listener: WebViewCompat.WebMessageListener,
    )

    /** A document's reply proxy; what reaches an unloaded document is dropped. */
    private class Proxy(val document: Int) : JavaScriptReplyProxy() {
        override fun postMessage(message: String) {
            if (document != documents) {
                print("[page] dropped for an unloaded document: $message")
                return
            }
            received += message
            print("[host] $message")
        }

        override fun postMessage(arrayBuffer: ByteArray) = postMessage(String(arrayBuffer, Charsets.UTF_8))
    }

    private val listeners = CopyOnWriteArrayList<Listener>()
    private var proxy: Proxy? = null
    /** The documents loaded so far. */
    @Volatile var documents = 0
        private set

    /** What the host posted to the live document, in order. */
    val received = CopyOnWriteArrayList<String>()
    var print: (String) -> Unit = {}

    fun reset() {
        listeners.clear()
        received.clear()
        proxy = null
        documents = 0
        print = {}
    }

    fun listen(view: WebView, name: String, origins: Set<String>, listener: WebViewCompat.WebMessageListener) {
        listeners += Listener(view, name, origins, listener)
    }

    /** Fetches the document through the app's WebViewClient, then runs the load callbacks. */
    fun load(view: WebView, shadow: ShadowWebView, url: String) {
        Handler(Looper.getMainLooper()).post {
            val request = object : WebResourceRequest {
                override fun getUrl(): Uri = Uri.parse(url)
                override fun isForMainFrame() = true
                override fun isRedirect() = false
                override fun hasGesture() = false
                override fun getMethod() = "GET"
                override fun getRequestHeaders(): Map<String, String> = emptyMap()
            }
            val response = shadow.webViewClient?.shouldInterceptRequest(view, request)
            val size = response?.data?.use { it.readBytes().size }
            print(if (size != null) "[page] loaded $url ($size bytes)" else "[page] not found: $url")
            documents++
            proxy = Proxy(documents)
            // Robolectric's own page-load callbacks come only on a later loadUrl and never on a
            // reload, so they are called here, as a WebView calls them for each document.
            shadow.webViewClient?.onPageStarted(view, url, null)
            shadow.webViewClient?.onPageFinished(view, url)
        }
    }

    /** Sends [message] from the main frame (or a subframe) of [origin]; false if nothing listens. */
    fun post(message: String, origin: String = "https://appassets.androidplatform.net", mainFrame: Boolean = true): Boolean {
        val replies = proxy ?: return false
        val target = listeners.lastOrNull() ?: return false
        if (origin !in target.origins) {
            print("[page] not delivered: $origin is not an allowed origin")
            return false
        }
        target.listener.onPostMessage(target.view, WebMessageCompat(message), Uri.parse(origin), mainFrame, replies)
        return true
    }
}
