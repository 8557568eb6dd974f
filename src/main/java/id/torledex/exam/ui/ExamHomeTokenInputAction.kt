/*
 * Forwards each token text change to the home view model as a string callback.
 */
package id.torledex.exam.ui

import id.torledex.exam.ui.home.ExamHomeViewModel

private class ExamHomeTokenInputAction(private val viewModel: ExamHomeViewModel) : (String) -> Unit {
  override fun invoke(token: String) {
    viewModel.onTokenInputChange(token)
  }
}
