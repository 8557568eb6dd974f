/*
 * Forwards each noUjian text edit to the login view model as a string callback.
 */
package id.torledex.exam.ui

import id.torledex.exam.ui.login.LoginViewModel

private class LoginNoUjianChangeAction(private val viewModel: LoginViewModel) : (String) -> Unit {
  override fun invoke(noUjian: String) {
    viewModel.onNoUjianChange(noUjian)
  }
}
