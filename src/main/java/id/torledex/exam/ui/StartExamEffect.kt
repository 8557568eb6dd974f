/*
 * Starts the exam by calling the given view model's start method.
 */
package id.torledex.exam.ui

import id.torledex.exam.ui.exam.ExamViewModel

fun startExam(viewModel: ExamViewModel) {
    viewModel.start()
}
