/*
 * Exposes this view model's changeServer as a plain no-argument callback.
 */
package id.torledex.exam.ui

import id.torledex.exam.ui.login.LoginViewModel

fun LoginViewModel.changeServerReference(): () -> Unit = this::changeServer
