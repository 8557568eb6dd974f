/*
 * Exposes loginManual as a no-argument callback bound to this view model.
 */
package id.torledex.exam.ui

import id.torledex.exam.ui.login.LoginViewModel

fun LoginViewModel.loginManualReference(): () -> Unit = this::loginManual
