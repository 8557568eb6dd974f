/*
 * Renders an HTML fragment in a WebView that sizes itself to its content inside a Compose layout.
 * HtmlText wraps the fragment into a full page through htmlDocument and loads it with
 * loadDataWithBaseURL. It keeps a height state that the page's scripts set through the object
 * registered as TorledexHtml. That height starts at a default, is reset whenever the generated
 * page changes, and then follows each new measurement. The WebView's tag stores the last loaded
 * key, so a recomposition reloads the page only when the page, base URL or token change.
 * resolveImageUrl turns a relative image source into an absolute one against a base URL.
 */
package id.torledex.exam.ui.exam

import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isUnspecified
import androidx.compose.ui.viewinterop.AndroidView
import java.net.URL

// Measures the rendered content and reports its height through the JS bridge.
private const val HEIGHT_SCRIPT = """
(function() {
  var content = document.querySelector('.content');
  var doc = document.documentElement;
  var body = document.body;
  if (!content && !doc && !body) {
    TorledexHtml.update(1);
    return;
  }
  var height = Math.max(
    content ? content.scrollHeight : 0,
    content ? content.offsetHeight : 0,
    doc ? doc.scrollHeight : 0,
    body ? body.scrollHeight : 0
  );
  TorledexHtml.update(height || 1);
})();
"""

/**
 * Height used before the page has reported a measurement, and again after every change of the
 * generated page.
 */
private val HtmlDefaultHeight = 24.dp

/**
 * Shows styled HTML with no selection, copying or long-press menu. A tap anywhere on the content
 * calls onContentClick, and a tap on an image calls onImageClick with that image's source instead.
 */
@Composable
fun HtmlText(
    html: String,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    color: Color = LocalContentColor.current,
    fontWeight: FontWeight? = null,
    maxLines: Int = Int.MAX_VALUE,
    baseUrl: String? = null,
    authToken: String? = null,
    onContentClick: (() -> Unit)? = null,
    onImageClick: (String) -> Unit = {},
) {
    // Written from the bridge callback and reset by the effect below, so the view's height always
    // follows the latest measurement of the current page.
    var contentHeight by remember { mutableStateOf(HtmlDefaultHeight) }
    // The factory runs only once, so its bridge lambdas read these updated-state holders to reach
    // the current base URL and callbacks rather than the first ones.
    val latestBaseUrl by rememberUpdatedState(baseUrl)
    val latestOnContentClick by rememberUpdatedState(onContentClick)
    val latestOnImageClick by rememberUpdatedState(onImageClick)
    // Only the font size is taken from style, so a style change that leaves the size alone does
    // not rebuild the page. baseUrl and authToken are not keys here because they play no part in
    // the generated markup.
    val document = remember(html, style.fontSize, color, fontWeight, maxLines) {
        htmlDocument(
            body = html,
            color = color,
            fontSizeSp = style.fontSize.spValueOr(16f),
            fontWeight = fontWeight,
            maxLines = maxLines,
        )
    }
    // When the markup changes, the stale height is dropped back to the default until the new page
    // reports its own.
    LaunchedEffect(document) {
        contentHeight = HtmlDefaultHeight
    }
    AndroidView(
        modifier = modifier.height(contentHeight),
        factory = { context ->
            WebView(context).apply {
                // A transparent background lets whatever Compose draws behind the view show
                // through the page.
                setBackgroundColor(android.graphics.Color.TRANSPARENT)
                isVerticalScrollBarEnabled = false
                isHorizontalScrollBarEnabled = false
                isFocusable = false
                isFocusableInTouchMode = false
                isClickable = true
                isLongClickable = false
                // Returning true consumes the long press, so no text-selection or context menu
                // starts.
                setOnLongClickListener { true }
                overScrollMode = WebView.OVER_SCROLL_NEVER
                // JavaScript must stay on because both the height scripts and the click handlers
                // call into the bridge.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = false
                settings.cacheMode = WebSettings.LOAD_DEFAULT
                settings.loadWithOverviewMode = true
                settings.useWideViewPort = true
                // The four lambdas supply the base URL, store a reported height as dp (at least
                // 1), and forward content and image clicks. The name registered here must match
                // the TorledexHtml object that the scripts call.
                addJavascriptInterface(
                    HtmlBridge(
                        { latestBaseUrl },
                        { height -> contentHeight = height.coerceAtLeast(1).dp },
                        { latestOnContentClick?.invoke() },
                        { imageUrl -> latestOnImageClick(imageUrl) },
                    ),
                    "TorledexHtml",
                )
                // Measuring once more when loading finishes covers pages whose in-page load
                // listener fires before the layout has settled.
                webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView, url: String?) {
                        view.evaluateJavascript(HEIGHT_SCRIPT, null)
                    }
                }
            }
        },
        update = { webView ->
            // Reload only when the base URL, token or document changes; otherwise just re-measure.
            val key = "${baseUrl.orEmpty()}|${authToken.orEmpty()}|$document"
            if (webView.tag != key) {
                // The key contains the token as well, so a new token forces a reload even when the
                // markup is unchanged.
                webView.tag = key
                webView.loadDataWithBaseURL(
                    baseUrl,
                    document,
                    "text/html",
                    "UTF-8",
                    null,
                )
            } else {
                // The key matches, so the page is left as it is and only its height is measured
                // again.
                webView.evaluateJavascript(HEIGHT_SCRIPT, null)
            }
        },
    )
}

/**
 * Builds a complete page around body. The CSS is derived from the Compose text settings, and an
 * inline script reports the height and blocks copying.
 */
private fun htmlDocument(
    body: String,
    color: Color,
    fontSizeSp: Float,
    fontWeight: FontWeight?,
    maxLines: Int,
): String {
    val textColor = color.toCssColor()
    // Any weight of SemiBold or above maps to 600 and any lower weight maps to 400. For example,
    // Medium (500) becomes 400, and a null weight adds no rule at all.
    val weightCss = fontWeight?.let { "font-weight: ${if (it >= FontWeight.SemiBold) "600" else "400"};" }.orEmpty()
    // Clamping applies only when a line limit is set. For example, maxLines 3 clips the content
    // box after three lines, and the measured height then reflects only those lines.
    val lineClampCss = if (maxLines == Int.MAX_VALUE) {
        ""
    } else {
        """
        .content {
          display: -webkit-box;
          -webkit-line-clamp: $maxLines;
          -webkit-box-orient: vertical;
          overflow: hidden;
        }
        """.trimIndent()
    }
    // The script measures again on load, on resize, when each image loads or fails, and at 80, 300
    // and 1000 ms. An image tap stops propagation, so it calls openImage but never clickContent.
    return """
        <!doctype html>
        <html>
        <head>
          <meta name="viewport" content="width=device-width, initial-scale=1, maximum-scale=1" />
          <style>
            html, body {
              margin: 0;
              padding: 0;
              background: transparent;
              color: $textColor;
              font-family: sans-serif;
              font-size: ${fontSizeSp}px;
              $weightCss
              line-height: 1.45;
              overflow: hidden;
              word-break: break-word;
            }
            p {
              margin: 0 0 8px 0;
            }
            p:last-child {
              margin-bottom: 0;
            }
            img, video {
              max-width: 100% !important;
              height: auto !important;
              object-fit: contain;
            }
            img {
              cursor: zoom-in;
            }
            table {
              max-width: 100%;
              width: 100%;
              border-collapse: collapse;
            }
            td, th {
              vertical-align: top;
              word-break: break-word;
            }
            * {
              box-sizing: border-box;
              -webkit-tap-highlight-color: transparent;
              -webkit-touch-callout: none;
              -webkit-user-select: none;
              user-select: none;
            }
            $lineClampCss
          </style>
        </head>
        <body>
          <div class="content">$body</div>
          <script>
            (function() {
              function notifyHeight() {
                var content = document.querySelector('.content');
                var doc = document.documentElement;
                var body = document.body;
                if (!content && !doc && !body) {
                  TorledexHtml.update(1);
                  return;
                }
                var height = Math.max(
                  content ? content.scrollHeight : 0,
                  content ? content.offsetHeight : 0,
                  doc ? doc.scrollHeight : 0,
                  body ? body.scrollHeight : 0
                );
                TorledexHtml.update(height || 1);
              }
              window.addEventListener('load', notifyHeight);
              window.addEventListener('resize', notifyHeight);
              ['copy', 'cut', 'paste', 'contextmenu', 'selectstart', 'dragstart'].forEach(function(name) {
                document.addEventListener(name, function(event) {
                  event.preventDefault();
                  event.stopPropagation();
                  return false;
                }, true);
              });
              document.addEventListener('keydown', function(event) {
                var key = (event.key || '').toLowerCase();
                if ((event.ctrlKey || event.metaKey) && ['a', 'c', 'x', 'v'].indexOf(key) !== -1) {
                  event.preventDefault();
                  event.stopPropagation();
                  return false;
                }
              }, true);
              document.addEventListener('click', function() {
                TorledexHtml.clickContent();
              });
              if (document.images) {
                Array.prototype.forEach.call(document.images, function(img) {
                  img.addEventListener('load', notifyHeight);
                  img.addEventListener('error', notifyHeight);
                  img.addEventListener('click', function(event) {
                    event.preventDefault();
                    event.stopPropagation();
                    TorledexHtml.openImage(img.currentSrc || img.src || img.getAttribute('src'));
                  });
                });
              }
              setTimeout(notifyHeight, 80);
              setTimeout(notifyHeight, 300);
              setTimeout(notifyHeight, 1000);
            })();
          </script>
        </body>
        </html>
    """.trimIndent()
}

/**
 * Drops the alpha channel, so a translucent color is written as opaque. Opaque red, for example,
 * has ARGB FFFF0000 and becomes #FF0000, while a pure blue of 0xFF pads to #0000FF.
 */
private fun Color.toCssColor(): String {
    val argb = toArgb()
    return "#${(argb and 0x00FFFFFF).toString(16).uppercase().padStart(6, '0')}"
}

/**
 * An unspecified size falls back to the default. Otherwise the raw number is used, and the page
 * writes it as CSS pixels.
 */
private fun TextUnit.spValueOr(default: Float): Float {
    return if (isUnspecified) default else value
}

/**
 * Sources that start with an http, https, file, content or data scheme are returned trimmed. Other
 * sources are resolved against baseUrl, so a base with path /q/1 and the source img/a.png give the
 * same host with path /q/img/a.png.
 */
internal fun resolveImageUrl(source: String, baseUrl: String?): String {
    val trimmed = source.trim()
    if (
        trimmed.startsWith("http://", ignoreCase = true) ||
        trimmed.startsWith("https://", ignoreCase = true) ||
        trimmed.startsWith("file:", ignoreCase = true) ||
        trimmed.startsWith("content:", ignoreCase = true) ||
        trimmed.startsWith("data:", ignoreCase = true)
    ) {
        return trimmed
    }
    // A null base becomes an empty string, which the URL constructor rejects. Any such failure, or
    // a source that cannot be resolved, returns the trimmed source unchanged.
    return runCatching { URL(URL(baseUrl.orEmpty()), trimmed).toString() }.getOrElse { trimmed }
}
