/*
 * Reports the security mode from examOpened's current value, so false while it is unset.
 */
package id.torledex.exam.ui

import androidx.compose.runtime.MutableState

fun notifyExamSecurityModeOpened(
    onExamSecurityModeChanged: (Boolean) -> Unit,
    examOpened: MutableState<Boolean>,
) {
    onExamSecurityModeChanged(examOpened.value)
}
