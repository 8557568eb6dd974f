/*
 * Exposes previousQuestion as a no-argument callback bound to this view model.
 */
package id.torledex.exam.ui

import id.torledex.exam.ui.exam.ExamViewModel

fun ExamViewModel.previousQuestionReference(): () -> Unit =
    this::previousQuestion
