/*
 * Exposes selectQuestion as an Int callback bound to this view model.
 */
package id.torledex.exam.ui

import id.torledex.exam.ui.exam.ExamViewModel

fun ExamViewModel.selectQuestionReference(): (Int) -> Unit = this::selectQuestion
