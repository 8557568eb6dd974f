package id.torledex.exam.ui

import androidx.compose.runtime.MutableState

// Remembers the active block message; once it clears, moves it to the resolved state.
fun resolveSecurityBlockMessage(
    securityBlockMessage: String?,
    lastSecurityBlockMessage: MutableState<String?>,
    resolvedSecurityBlockMessage: MutableState<String?>,
) {
    // An active message replaces the last one and hides any resolved one.
    if (securityBlockMessage != null) {
        lastSecurityBlockMessage.value = securityBlockMessage
        resolvedSecurityBlockMessage.value = null
    } else if (lastSecurityBlockMessage.value != null) {
        // Runs once per clearing; later null calls change nothing because last is null.
        resolvedSecurityBlockMessage.value = lastSecurityBlockMessage.value
        lastSecurityBlockMessage.value = null
    }
}
