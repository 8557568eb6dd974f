/*
 * Wraps dismissing the home screen's token dialog as a no-argument callback object.
 */
package id.torledex.exam.ui

import id.torledex.exam.ui.home.ExamHomeViewModel

private class ExamHomeDismissTokenAction(private val viewModel: ExamHomeViewModel) : () -> Unit {
  override fun invoke() {
    viewModel.dismissTokenDialog()
  }
}
