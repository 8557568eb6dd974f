/*
 * Dispose result that reports exam security mode as off when its effect leaves composition or
 * restarts.
 */
package id.torledex.exam.ui

import androidx.compose.runtime.DisposableEffectResult

private class SecurityModeDisposeEffect(private val onExamSecurityModeChanged: (Boolean) -> Unit) :
  DisposableEffectResult {
  override fun dispose() {
    onExamSecurityModeChanged(false)
  }
}
