/*
 * Holds one immutable snapshot of the exam home screen: participant, active exam, schedules and
 * results, plus token-entry fields and busy flags. As a data class it compares by value and can be
 * changed field by field through copy().
 */
package id.torledex.exam.ui.home

import id.torledex.exam.data.model.ActiveExamDto
import id.torledex.exam.data.model.ExamResultDto
import id.torledex.exam.data.model.JadwalDto
import id.torledex.exam.data.model.ParticipantDto

data class ExamHomeUiState(
    val loading: Boolean = true,
    val error: String? = null,
    val participant: ParticipantDto? = null,
    val activeExam: ActiveExamDto? = null,
    val schedules: List<JadwalDto> = emptyList(),
    val results: List<ExamResultDto> = emptyList(),
    val selectedSchedule: JadwalDto? = null,
    val tokenDialogSchedule: JadwalDto? = null,
    val tokenInput: String = "",
    val tokenErrorMessage: String? = null,
    val selectingScheduleId: String? = null,
    val startingExam: Boolean = false,
    val loggingOut: Boolean = false,
)
