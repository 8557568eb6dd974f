/*
 * Passes a code string to the login view model's QR login as a callback.
 */
package id.torledex.exam.ui

import id.torledex.exam.ui.login.LoginViewModel

private class LoginQrAction(private val viewModel: LoginViewModel) : (String) -> Unit {
  override fun invoke(code: String) {
    viewModel.loginWithQr(code)
  }
}
