package id.torledex.exam.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.School
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import id.torledex.exam.ui.IconTile
import id.torledex.exam.ui.setup.ServerErrorMessage
import id.torledex.exam.ui.theme.indigo50
import id.torledex.exam.ui.theme.indigo600
import id.torledex.exam.ui.theme.slate500

@Composable
fun LoginScreen(
    uiState: LoginUiState,
    onUsernameChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onServerChange: () -> Unit,
    onSubmit: () -> Unit,
    onQrLogin: (String) -> Unit,
) {
    // A handheld scanner types the scanned QR payload into this field.
    var qrText by remember { mutableStateOf("") }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        IconTile(Icons.Filled.School, container = indigo50, tint = indigo600)
        Spacer(Modifier.height(18.dp))
        Text(
            text = "Masuk Ujian",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = "Gunakan nomor ujian dan password dari panitia.",
            modifier = Modifier.padding(top = 6.dp),
            style = MaterialTheme.typography.bodyLarge,
            color = slate500,
        )
        Spacer(Modifier.height(28.dp))
        OutlinedTextField(
            value = uiState.noUjian,
            onValueChange = onUsernameChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = !uiState.loading,
            label = { Text("Nomor Ujian") },
            leadingIcon = { Icon(Icons.Filled.Badge, contentDescription = null) },
            isError = uiState.error != null,
            singleLine = true,
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = uiState.password,
            onValueChange = onPasswordChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = !uiState.loading,
            label = { Text("Password") },
            leadingIcon = { Icon(Icons.Filled.Lock, contentDescription = null) },
            isError = uiState.error != null,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
        )
        uiState.error?.let { message ->
            Spacer(Modifier.height(12.dp))
            ServerErrorMessage(message, title = "Tidak dapat masuk")
        }
        Spacer(Modifier.height(18.dp))
        Button(
            onClick = onSubmit,
            modifier = Modifier.fillMaxWidth(),
            enabled = !uiState.loading,
        ) {
            if (uiState.loading) {
                CircularProgressIndicator(strokeWidth = 2.dp, color = MaterialTheme.colorScheme.onPrimary)
            } else {
                Icon(Icons.AutoMirrored.Filled.Login, contentDescription = null)
                Text("Masuk", modifier = Modifier.padding(start = 8.dp))
            }
        }
        Spacer(Modifier.height(28.dp))
        OutlinedTextField(
            value = qrText,
            onValueChange = { qrText = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !uiState.loading,
            label = { Text("Kode QR") },
            leadingIcon = { Icon(Icons.Filled.QrCodeScanner, contentDescription = null) },
            singleLine = true,
        )
        Spacer(Modifier.height(12.dp))
        OutlinedButton(
            onClick = { onQrLogin(qrText) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !uiState.loading,
        ) {
            Text("Masuk dengan QR")
        }
        TextButton(
            onClick = onServerChange,
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            enabled = !uiState.loading,
        ) {
            Text("Ganti Server")
        }
    }
}
