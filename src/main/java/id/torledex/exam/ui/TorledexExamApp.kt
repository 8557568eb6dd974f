/*
 * Holds shared Compose parts: splash and loading screens, full-screen overlays for a security
 * block and for a foreign window, the app's confirm dialog and two small helpers. Both overlays go
 * through BlockingOverlay, which dims the screen and swallows every touch beneath a card.
 * ExamAppDialogCall passes its captured arguments to examAppDialog. That function wraps
 * ExamAppDialog in a composable lambda and runs it with the caller's composer and change flags.
 * The dialog shows a text field only when onValueChange is some function other than NoTextInput.
 */
package id.torledex.exam.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import id.torledex.exam.data.model.AuthSession
import id.torledex.exam.ui.theme.indigo50
import id.torledex.exam.ui.theme.indigo600
import id.torledex.exam.ui.theme.red50
import id.torledex.exam.ui.theme.red600
import id.torledex.exam.ui.theme.slate500

/**
 * Takes no parameters and shows an icon tile, the title and an indeterminate spinner, centred in a
 * padded full-size column.
 */
@Composable
fun SplashScreen() {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        IconTile(Icons.Filled.School, container = indigo50, tint = indigo600)
        Spacer(Modifier.height(18.dp))
        Text(
            text = "Torledex Exam",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(24.dp))
        CircularProgressIndicator(color = indigo600)
    }
}

/** A glyph in a tinted 42.dp tile, as on the setup screen. */
@Composable
internal fun IconTile(icon: ImageVector, container: Color, tint: Color) {
    // The 10.dp padding sits inside the 42.dp size, which leaves a 22.dp glyph.
    Surface(color = container, shape = MaterialTheme.shapes.medium) {
        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(42.dp).padding(10.dp))
    }
}

/**
 * Shows only a centred spinner filling its parent, without the splash title.
 */
@Composable
fun LoadingScreen() {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = indigo600)
    }
}

@Composable
fun SecurityBlockOverlay(
    message: String,
    showOpenSettings: Boolean,
    onDismiss: () -> Unit,
) {
    // The close button is offered only once the block has cleared.
    BlockingOverlay(
        icon = Icons.Filled.Block,
        title = "Ujian Diblokir",
        message = message,
        buttonText = if (showOpenSettings) "Tutup" else null,
        onButtonClick = onDismiss,
    )
}

/**
 * Unlike SecurityBlockOverlay, the dismiss button is always present.
 */
@Composable
fun FloatingWindowWarningOverlay(
    message: String,
    onDismiss: () -> Unit,
) {
    BlockingOverlay(
        icon = Icons.Filled.Warning,
        title = "Peringatan",
        message = message,
        buttonText = "Mengerti",
        onButtonClick = onDismiss,
    )
}

/**
 * A null buttonText leaves the card with no button, so the overlay offers no way out from inside
 * it.
 */
@Composable
private fun BlockingOverlay(
    icon: ImageVector,
    title: String,
    message: String,
    buttonText: String?,
    onButtonClick: () -> Unit,
) {
    // The scrim takes every touch, so nothing beneath the overlay can be used; the card's own button
    // sees its events first (main pass runs child before parent).
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.6f))
            .pointerInput(Unit) { awaitPointerEventScope { consumeAllPointerEvents() } }
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        // fillMaxWidth works within the scrim's 24.dp padding, so the card keeps a 24.dp margin on
        // each side.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surface,
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The badge is red for every overlay, whichever icon it shows.
                Surface(color = red50, contentColor = red600, shape = MaterialTheme.shapes.small) {
                    Icon(icon, contentDescription = null, modifier = Modifier.size(42.dp).padding(10.dp))
                }
                Text(text = title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text(text = message, style = MaterialTheme.typography.bodyMedium, color = slate500)
                buttonText?.let { text ->
                    Button(onClick = onButtonClick, modifier = Modifier.fillMaxWidth()) { Text(text) }
                }
            }
        }
    }
}

// A new session (participant or token) or a new generation always gives a new key.
internal fun screenKey(session: AuthSession?, generation: Int): String =
    "${session?.participant?.id ?: "none"}:${session?.token ?: ""}:$generation"

/**
 * Only status 3 gives true; null and every other value give false.
 */
internal fun isWorkingExamStatus(status: Int?): Boolean = status == 3

/** Passed as onValueChange when the dialog has no text input. */
val NoTextInput: (String) -> Unit = {}

/**
 * The app's one dialog, run with an explicit composer by ExamAppDialogCall.
 */
fun examAppDialog(
    title: String,
    message: String,
    isLoading: Boolean,
    isError: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    onValueChange: (String) -> Unit,
    onSelect: (Int) -> Unit,
    titleRes: Int,
    messageRes: Int,
    composer: Composer,
    changed: Int,
) {
    // Built on each call, so the lambda always holds the values just passed.
    val content: @Composable () -> Unit = {
        ExamAppDialog(title, message, isLoading, isError, onConfirm, onDismiss, onValueChange, onSelect, titleRes, messageRes)
    }
    // After the Compose compiler transform a composable lambda is a Function2<Composer, Int, Unit>.
    @Suppress("UNCHECKED_CAST")
    (content as (Composer, Int) -> Unit).invoke(composer, changed)
}

/**
 * Shows a Material AlertDialog. Both buttons call onSelect before their action, with 1 for confirm
 * and 0 for cancel, and both are disabled while isLoading.
 */
@Composable
private fun ExamAppDialog(
    title: String,
    message: String,
    isLoading: Boolean,
    isError: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    onValueChange: (String) -> Unit,
    onSelect: (Int) -> Unit,
    titleRes: Int,
    messageRes: Int,
) {
    // Text wins over a resource; a resource is read only when the text is blank and the id is
    // non-zero. ExamScreen passes an empty title with submit_dialog_title, so the resource string
    // is shown.
    val titleText = if (title.isBlank() && titleRes != 0) stringResource(titleRes) else title
    val bodyText = if (message.isBlank() && messageRes != 0) stringResource(messageRes) else message
    // Starts empty each time the dialog enters composition; the caller sees it only through
    // onValueChange.
    var input by remember { mutableStateOf("") }
    // While loading, back presses and outside taps are ignored too, so a pending action cannot be
    // left from the dialog.
    AlertDialog(
        onDismissRequest = { if (!isLoading) onDismiss() },
        title = if (titleText.isNotBlank()) {
            { Text(titleText) }
        } else {
            // A null title slot drops the title area altogether rather than leaving an empty line.
            null
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                if (bodyText.isNotBlank()) {
                    // isError turns the body red; Color.Unspecified keeps the dialog's default
                    // text colour.
                    Text(text = bodyText, color = if (isError) red600 else Color.Unspecified)
                }
                // Compared by identity: only the NoTextInput instance hides the field. Any other
                // lambda, even an empty one, shows it.
                if (onValueChange !== NoTextInput) {
                    OutlinedTextField(
                        value = input,
                        onValueChange = {
                            input = it
                            onValueChange(it)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isLoading,
                        isError = isError,
                        singleLine = true,
                    )
                }
                if (isLoading) {
                    // A small spinner appears below the text, while the buttons stay visible but
                    // disabled.
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onSelect(1)
                    onConfirm()
                },
                enabled = !isLoading,
            ) { Text("Ya") }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    onSelect(0)
                    onDismiss()
                },
                enabled = !isLoading,
            ) { Text("Batal") }
        },
    )
}
