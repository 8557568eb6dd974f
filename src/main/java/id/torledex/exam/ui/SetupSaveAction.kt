package id.torledex.exam.ui

import id.torledex.exam.ui.setup.SetupViewModel

/**
 * Adapts the setup view model's save call into a no-argument function.
 */
private class SetupSaveAction(private val viewModel: SetupViewModel) : () -> Unit {
  override fun invoke() {
    viewModel.save()
  }
}
