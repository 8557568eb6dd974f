/*
 * Passes a chosen JadwalDto to the home view model's schedule selection, as a one-argument
 * callback.
 */
package id.torledex.exam.ui

import id.torledex.exam.data.model.JadwalDto
import id.torledex.exam.ui.home.ExamHomeViewModel

private class ExamHomeSelectScheduleAction(private val viewModel: ExamHomeViewModel) : (JadwalDto) -> Unit {
  override fun invoke(schedule: JadwalDto) {
    viewModel.selectSchedule(schedule)
  }
}
