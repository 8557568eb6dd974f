/*
 * Exposes this view model's clearSubmitError as a plain no-argument callback.
 */
package id.torledex.exam.ui

import id.torledex.exam.ui.exam.ExamViewModel

fun ExamViewModel.clearSubmitErrorReference(): () -> Unit = this::clearSubmitError
