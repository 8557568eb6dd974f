/*
 * Exposes onPasswordChange as a String callback bound to this view model.
 */
package id.torledex.exam.ui

import id.torledex.exam.ui.login.LoginViewModel

fun LoginViewModel.onPasswordChangeReference(): (String) -> Unit = this::onPasswordChange
