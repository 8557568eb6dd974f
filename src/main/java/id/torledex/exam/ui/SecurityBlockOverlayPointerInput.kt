package id.torledex.exam.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Swallows every pointer event so nothing beneath the overlay receives input.
suspend fun AwaitPointerEventScope.consumeAllPointerEvents() {
    // Never returns normally; it ends only when the pointer-input coroutine is cancelled.
    while (true) {
        awaitPointerEvent().changes.forEach { change ->
            change.consume()
        }
    }
}
