/*
 * Suspending effect that sets examOpened to true when a working exam exists, and otherwise leaves
 * it unchanged.
 */
package id.torledex.exam.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

private class ExamOpenedCheckEffect(
  private val hasWorkingExam: Boolean,
  private val examOpened: MutableState<Boolean>,
) {
  suspend operator fun invoke(scope: CoroutineScope) {
    if (hasWorkingExam) examOpened.value = true
  }
}
