/*
 * Combines participant, optional active exam, schedules and results; results defaults empty.
 */
package id.torledex.exam.data.model

data class ExamHomeData(
    val participant: ParticipantDto,
    val activeExam: ActiveExamDto?,
    val schedules: List<JadwalDto>,
    val results: List<ExamResultDto> = emptyList(),
)
