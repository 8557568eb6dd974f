/*
 * Receives calls from page script inside a WebView and forwards content height, content taps and
 * image taps to the callbacks it was given. Interface methods are called off the main thread, so
 * each callback is posted to the main looper.
 */
package id.torledex.exam.ui.exam

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import kotlin.math.ceil

// Exposed to WebView JavaScript; callbacks are dispatched on the main thread.
internal class HtmlBridge(
    private val baseUrl: () -> String?,
    private val onHeightChanged: (Int) -> Unit,
    private val onContentClick: () -> Unit,
    private val onImageClick: (String) -> Unit
) {

    private val mainHandler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun update(height: Float) {
        // Rounds fractional heights up, for example 120.2 becomes 121.
        val measured = ceil(height).toInt()
        mainHandler.post { onHeightChanged(measured) }
    }

    @JavascriptInterface
    fun openImage(source: String?) {
        val imageUrl = source?.trim().orEmpty()
        // Null or blank sources are ignored; baseUrl is read at click time on the main thread.
        if (imageUrl.isBlank()) return

        mainHandler.post {
            onImageClick(resolveImageUrl(imageUrl, baseUrl()))
        }
    }

    @JavascriptInterface
    fun clickContent() {
        mainHandler.post { onContentClick() }
    }
}
