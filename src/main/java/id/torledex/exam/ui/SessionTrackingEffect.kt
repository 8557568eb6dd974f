/*
 * Counts session generations: each run compares the current session with the remembered flag,
 * bumps the counter only on an absent-to-present change, then stores the new flag.
 */
package id.torledex.exam.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import id.torledex.exam.data.model.AuthSession

import kotlinx.coroutines.CoroutineScope

private class SessionTrackingEffect(
  private val session: State<AuthSession?>,
  private val hadSession: MutableState<Boolean>,
  private val sessionGeneration: MutableState<Int>,
) {
  suspend operator fun invoke(scope: CoroutineScope) {
    val hasSession = session.value != null
    // A new session generation starts each time a session appears after none
    if (hasSession && !hadSession.value) {
      sessionGeneration.value = sessionGeneration.value + 1
    }
    // Saved after the check, so a session that stays keeps the count, while logout then login
    // bumps it again, e.g. 1 to 2.
    hadSession.value = hasSession
  }
}
