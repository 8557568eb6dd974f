/*
 * Suspending effect body that starts the home view model when invoked with a coroutine scope.
 */
package id.torledex.exam.ui

import id.torledex.exam.ui.home.ExamHomeViewModel

import kotlinx.coroutines.CoroutineScope

private class ExamHomeStartEffect(private val viewModel: ExamHomeViewModel) {
  suspend operator fun invoke(scope: CoroutineScope) {
    viewModel.start()
  }
}
