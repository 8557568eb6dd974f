/*
 * Adapts the exam view model's logout call into a no-argument function.
 */
package id.torledex.exam.ui

import id.torledex.exam.ui.exam.ExamViewModel

private class ExamLogoutAction(private val viewModel: ExamViewModel) : () -> Unit {
  override fun invoke() {
    viewModel.logout()
  }
}
