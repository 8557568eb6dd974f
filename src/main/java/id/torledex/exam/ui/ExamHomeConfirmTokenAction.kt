/*
 * Wraps the home view model's token-schedule confirmation as a no-argument callback.
 */
package id.torledex.exam.ui

import id.torledex.exam.ui.home.ExamHomeViewModel

private class ExamHomeConfirmTokenAction(private val viewModel: ExamHomeViewModel) : () -> Unit {
  override fun invoke() {
    viewModel.confirmTokenSchedule()
  }
}
