/*
 * Suspending effect that switches exam security mode off through the supplied callback.
 */
package id.torledex.exam.ui

import kotlinx.coroutines.CoroutineScope

private class SecurityModeResetEffect(private val onExamSecurityModeChanged: (Boolean) -> Unit) {
  suspend operator fun invoke(scope: CoroutineScope) {
    onExamSecurityModeChanged(false)
  }
}
