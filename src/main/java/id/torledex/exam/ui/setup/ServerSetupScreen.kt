/*
 * Renders the server connection setup form and a red error panel that other screens reuse.
 * ServerSetupScreen holds no state of its own: it reads baseUrl, loading and error from
 * SetupUiState and reports edits through onBaseUrlChange and taps through onSave. The caller
 * therefore owns the state and must pass updated state back before anything on screen changes.
 * While loading is true, both the text field and the button are disabled; a non-null error marks
 * the field red and shows ServerErrorMessage below it.
 */
package id.torledex.exam.ui.setup

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import id.torledex.exam.ui.theme.indigo50
import id.torledex.exam.ui.theme.indigo600
import id.torledex.exam.ui.theme.red50
import id.torledex.exam.ui.theme.red600
import id.torledex.exam.ui.theme.slate500

@Composable
fun ServerSetupScreen(
    state: SetupUiState,
    onBaseUrlChange: (String) -> Unit,
    onSave: () -> Unit,
) {
    // safeDrawing padding keeps the form clear of system bars and cutouts, and imePadding lifts it
    // above the soft keyboard. The 24dp padding is applied inside both, so it adds to those
    // insets.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .imePadding()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Surface(
            color = indigo50,
            shape = MaterialTheme.shapes.medium,
        ) {
            // Size is applied before padding, so the 42dp box keeps its size and the icon is drawn
            // in the inner 22dp (42 minus 10 on each side).
            Icon(
                imageVector = Icons.Filled.School,
                contentDescription = null,
                tint = indigo600,
                modifier = Modifier
                    .size(42.dp)
                    .padding(10.dp),
            )
        }
        Spacer(Modifier.height(18.dp))
        Text(
            text = "Torledex Exam",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = "Hubungkan perangkat ke server ujian.",
            modifier = Modifier.padding(top = 6.dp),
            style = MaterialTheme.typography.bodyLarge,
            color = slate500,
        )
        Spacer(Modifier.height(28.dp))
        // onValueChange only forwards the text and never stores it, so typed characters appear
        // only after the caller updates state.baseUrl.
        OutlinedTextField(
            value = state.baseUrl,
            onValueChange = onBaseUrlChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.loading,
            label = { Text("Base URL") },
            placeholder = { Text("https://ujian.example") },
            leadingIcon = { Icon(Icons.Filled.Language, contentDescription = null) },
            isError = state.error != null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            singleLine = true,
        )
        // The spacer and message are added only while an error is present, so the button moves
        // down whenever an error appears.
        state.error?.let { message ->
            Spacer(Modifier.height(12.dp))
            ServerErrorMessage(message)
        }
        Spacer(Modifier.height(18.dp))
        // Disabling the button while loading blocks a second onSave call until the current check
        // finishes.
        Button(
            onClick = onSave,
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.loading,
        ) {
            // During loading the spinner takes the place of both the icon and the label, and
            // onPrimary keeps it visible against the button colour.
            if (state.loading) {
                CircularProgressIndicator(
                    strokeWidth = 2.dp,
                    color = MaterialTheme.colorScheme.onPrimary,
                )
            } else {
                Icon(Icons.Filled.Sync, contentDescription = null)
                Text("Cek & Simpan", modifier = Modifier.padding(start = 8.dp))
            }
        }
        Text(
            text = "Gunakan HTTPS untuk sesi produksi.",
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 18.dp),
            color = slate500,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
    }
}

/** Also the other screens' error box, with their own title and an optional action at its end. */
@Composable
internal fun ServerErrorMessage(
    message: String,
    title: String = "Server belum terhubung",
    action: (@Composable () -> Unit)? = null,
) {
    // The outer panel draws a red600 border at 0.16 alpha over a red50 fill, while the badge below
    // uses a 0.1 alpha tint of the same red.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = red50,
        contentColor = red600,
        shape = MaterialTheme.shapes.medium,
        border = BorderStroke(1.dp, red600.copy(alpha = 0.16f)),
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The badge is fixed at 38dp, and 9dp of padding leaves the warning icon 20dp.
            Surface(
                modifier = Modifier.size(38.dp),
                color = red600.copy(alpha = 0.1f),
                contentColor = red600,
                shape = MaterialTheme.shapes.small,
            ) {
                Icon(
                    imageVector = Icons.Filled.Warning,
                    contentDescription = null,
                    modifier = Modifier.padding(9.dp),
                )
            }
            // weight(1f) gives the text column all the row width left after the badge and the
            // action, so the action stays at the row's end and long messages wrap rather than push
            // it out.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    color = red600,
                )
                Text(
                    text = message,
                    style = MaterialTheme.typography.bodyMedium,
                    color = slate500,
                )
            }
            // When action is null nothing is drawn here, and the row holds only the badge and the
            // text.
            action?.invoke()
        }
    }
}
