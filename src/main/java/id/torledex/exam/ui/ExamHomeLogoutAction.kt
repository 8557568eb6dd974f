/*
 * Adapts the home view model's logout call into a no-argument function.
 */
package id.torledex.exam.ui

import id.torledex.exam.ui.home.ExamHomeViewModel

private class ExamHomeLogoutAction(private val viewModel: ExamHomeViewModel) : () -> Unit {
  override fun invoke() {
    viewModel.logout()
  }
}
