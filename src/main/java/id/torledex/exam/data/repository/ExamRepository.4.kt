package id.torledex.exam.data.repository

import id.torledex.exam.data.local.AppDatabase
import id.torledex.exam.data.model.ActiveExamDto
import id.torledex.exam.data.model.AuthSession
import id.torledex.exam.data.model.ExamResultDto
import id.torledex.exam.data.model.JadwalDto
import id.torledex.exam.data.model.StartUjianRequest
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Private loaders take the session as an argument. Public calls obtain it through requireSession
 * first.
 */
class ExamRepository(
    private val database: AppDatabase,
    private val session: Flow<AuthSession?>,
) {
    private suspend fun authenticatePeserta(session: AuthSession) {
        val response = api().getPesertaAuthenticated(session.bearer())
        // Both bodies are read as strings and passed with the status code, so the parser picks the
        // one that applies. On a non-success code the body is null and only errorBody carries
        // text.
        parsePesertaAuthenticatedResponse(response.code(), response.body()?.string(), response.errorBody()?.string())
    }

    private suspend fun loadActiveExam(session: AuthSession): ActiveExamDto? {
        val response = api().getPesertaUjian(session.bearer())
        return parseActiveExamResponse(response.code(), response.body()?.string(), response.errorBody()?.string())
    }

    suspend fun startUjian(jadwalId: String, token: String) {
        val session = requireSession()
        val response = api().startUjian(session.bearer(), StartUjianRequest(jadwalId, token))
        parseStartUjianResponse(response.code(), response.body()?.string(), response.errorBody()?.string())
    }

    private suspend fun loadSchedules(session: AuthSession): List<JadwalDto> {
        val response = api().getJadwalsPeserta(session.bearer())
        return parseSchedulesResponse(response.code(), response.body()?.string(), response.errorBody()?.string())
    }

    private suspend fun loadExamResults(session: AuthSession): List<ExamResultDto> {
        val response = api().getUjianResults(session.bearer())
        return parseExamResultsResponse(response.code(), response.body()?.string(), response.errorBody()?.string())
    }

    suspend fun startUjianTime() {
        val session = requireSession()
        val response = api().startUjianTime(session.bearer())
        parseStartUjianTimeResponse(response.code(), response.body()?.string(), response.errorBody()?.string())
    }

    /**
     * associate keeps the last entry per soalId, so if a session holds two rows for the same
     * question, the later one in the list wins. The map is rebuilt on every emission.
     */
    fun observeAnswers(examSessionId: String): Flow<Map<String, String>> = database.answerDao()
        .observeForSession(examSessionId)
        .map { answers -> answers.associate { it.soalId to it.selectedAnswer } }

}
