/*
 * Forwards a navigation attempt to the exam view model through a no-argument callback.
 */
package id.torledex.exam.ui

import id.torledex.exam.ui.exam.ExamViewModel

private class ExamReportNavigationAttemptAction(private val viewModel: ExamViewModel) : () -> Unit {
  override fun invoke() {
    viewModel.reportNavigationAttempt()
  }
}
