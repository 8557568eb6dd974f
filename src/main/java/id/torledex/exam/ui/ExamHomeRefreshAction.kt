/*
 * Adapts the home view model's refresh call into a no-argument function.
 */
package id.torledex.exam.ui

import id.torledex.exam.ui.home.ExamHomeViewModel

private class ExamHomeRefreshAction(private val viewModel: ExamHomeViewModel) : () -> Unit {
  override fun invoke() {
    viewModel.refresh()
  }
}
