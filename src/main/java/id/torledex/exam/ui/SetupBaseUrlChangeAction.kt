package id.torledex.exam.ui

import id.torledex.exam.ui.setup.SetupViewModel

/**
 * Forwards each base URL text change to the setup view model as a callback.
 */
private class SetupBaseUrlChangeAction(private val viewModel: SetupViewModel) : (String) -> Unit {
  override fun invoke(url: String) {
    viewModel.onBaseUrlChange(url)
  }
}
