/*
 * Suspending effect that reports exam security mode as off through the given callback.
 */
package id.torledex.exam.ui

import kotlinx.coroutines.CoroutineScope

private class SecurityModeClearEffect(private val onExamSecurityModeChanged: (Boolean) -> Unit) {
  suspend operator fun invoke(scope: CoroutineScope) {
    onExamSecurityModeChanged(false)
  }
}
