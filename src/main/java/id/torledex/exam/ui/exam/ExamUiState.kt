/*
 * Holds one immutable snapshot of the exam screen, which the exam view model publishes. Every
 * change is a copy with some fields replaced, and logout replaces the whole snapshot with the
 * defaults.
 */
package id.torledex.exam.ui.exam

import id.torledex.exam.data.model.ExamDto
import id.torledex.exam.data.model.ExamSecurityNotice
import id.torledex.exam.data.model.ParticipantDto
import id.torledex.exam.data.model.UjianActivityBlockState
import id.torledex.exam.data.remote.RealtimeState

/**
 * The defaults describe the screen before loading: loading is true, no exam, no answers and zero
 * seconds left. At most one of blocked, completionMessage or systemExitMessage is normally set,
 * and any of them ends normal exam work.
 */
data class ExamUiState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val submitting: Boolean = false,
    val error: String? = null,
    val submitError: String? = null,
    val exam: ExamDto? = null,
    val participant: ParticipantDto? = null,
    val serverBaseUrl: String? = null,
    val authToken: String? = null,
    val answers: Map<String, String> = emptyMap(),
    val currentQuestionIndex: Int = 0,
    val remainingSeconds: Int = 0,
    val realtimeState: RealtimeState = RealtimeState.DISCONNECTED,
    val internetAvailable: Boolean = false,
    val loggingOut: Boolean = false,
    val completionMessage: String? = null,
    val blocked: UjianActivityBlockState? = null,
    val systemExitMessage: String? = null,
    val securityNotices: List<ExamSecurityNotice> = emptyList()
)
