/*
 * Renders a question's attached media in Compose as a vertical stack, where each entry shows its
 * optional title above either a cropped remote image or an embedded player. Audio and video share
 * one player composable, which builds and prepares a player for each URL and releases it when the
 * URL changes or the player leaves composition. A separate composable hosts a web page with
 * JavaScript and DOM storage enabled, loading it when the view is created.
 */
package id.torledex.exam.ui.exam

import android.content.Context
import android.webkit.WebView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import id.torledex.exam.data.model.MediaDto
import id.torledex.exam.data.model.MediaType
import id.torledex.exam.ui.theme.slate500

@Composable
fun QuestionMedia(media: List<MediaDto>) {
    // An empty list emits nothing, not even the outer spacing column.
    if (media.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        media.forEach { item ->
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                item.title?.let {
                    Text(
                        text = it,
                        style = MaterialTheme.typography.labelLarge,
                        color = slate500,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
                when (item.type) {
                    MediaType.IMAGE -> AsyncImage(
                        model = item.url,
                        contentDescription = item.title,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(220.dp),
                        contentScale = ContentScale.Crop,
                    )
                    // Both types use the same player view and differ only in height: video gets
                    // 240dp, while audio gets a shorter 96dp strip.
                    MediaType.AUDIO, MediaType.VIDEO -> MediaPlayer(
                        url = item.url,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(if (item.type == MediaType.VIDEO) 240.dp else 96.dp),
                    )
                }
            }
        }
    }
}

@Composable
fun MediaPlayer(url: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keyed on url, so a new URL builds and prepares a fresh player instead of reusing the old
    // one.
    val player = remember(url) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(url))
            prepare()
        }
    }
    // Keyed on the same player instance, so onDispose releases the previous player when the URL
    // changes, and the current one when this leaves composition.
    DisposableEffect(player) {
        onDispose { player.release() }
    }
    AndroidView(
        factory = { viewContext ->
            PlayerView(viewContext).apply {
                // The factory runs only when the view is first created, so it can bind only the
                // first player.
                this.player = player
                useController = true
            }
        },
        modifier = modifier,
        update = { playerView -> playerView.player = player },
    )
}

@Composable
fun SimulationWebView(url: String, modifier: Modifier = Modifier) {
    // The factory runs once per created view, so this first loadUrl is the initial page load.
    val factory = remember(url) {
        { context: Context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                loadUrl(url)
            }
        }
    }
    // Update runs after creation and on later recompositions.
    val update = remember(url) {
        { webView: WebView ->
            // Reload only when the requested page differs from the one shown
            if (webView.url != url) webView.loadUrl(url)
        }
    }
    AndroidView(factory = factory, modifier = modifier, update = update)
}
