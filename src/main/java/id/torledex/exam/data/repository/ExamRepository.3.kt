package id.torledex.exam.data.repository

import id.torledex.exam.data.local.AnswerEntity
import id.torledex.exam.data.local.AppDatabase
import id.torledex.exam.data.model.ActiveExamDto
import id.torledex.exam.data.model.AuthSession
import id.torledex.exam.data.model.ExamDto
import id.torledex.exam.data.model.UjianActivityBlockState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

class ExamRepository(
    private val database: AppDatabase,
    private val json: Json,
    private val session: Flow<AuthSession?>,
) {
    private val _ujianActivityBlock = MutableStateFlow<UjianActivityBlockState?>(null)

    private companion object

    suspend fun loadExam(): ExamDto {
        val activeSession = requireSession()
        // A backend offset error on the state check is tolerated and treated as "no active exam".
        val stateResult = runCatching { loadUjianState() }
        val stateException = stateResult.exceptionOrNull()
        if (stateException != null && !isBackendOffsetError(stateException)) {
            throw stateException
        }
        val activeExam = stateResult.getOrNull()
        // On an offset error activeExam is null, so no block check runs and loading goes on.
        val activityBlock = activeExam?.let(::toUjianActivityBlockState)
        if (activityBlock != null) {
            // The block is published before throwing, so observers of the state can read it; its
            // reason becomes the exception message.
            _ujianActivityBlock.value = activityBlock
            throw IllegalStateException(activityBlock.reason)
        }

        authenticatePeserta(activeSession)
        // On a backend offset error, authenticate again and retry once.
        val exam = runCatching {
            loadFilledExam(activeSession)
        }.getOrElse { error ->
            if (!isBackendOffsetError(error)) {
                throw error
            }

            // Only one retry: a second failure of any kind, including another offset error,
            // propagates to the caller.
            authenticatePeserta(activeSession)
            loadFilledExam(activeSession)
        }
        bindExamSecurityNotices(exam)
        hydrateInitialAnswers(activeSession.examSessionId, exam)
        return exam
    }

    private suspend fun loadFilledExam(activeSession: AuthSession): ExamDto =
        api().getFilledUjian(bearer(activeSession)).let { response ->
            parseFilledUjianResponse(
                sessionId = activeSession.examSessionId,
                code = response.code(),
                body = response.body()?.string(),
                errorBody = response.errorBody()?.string(),
            )
        }

    suspend fun loadUjianState(): ActiveExamDto? {
        val activeSession = requireSession()
        val response = api().getUjianState(bearer(activeSession))
        val activeExam = parseActiveExamResponse(
            code = response.code(),
            body = response.body()?.string(),
            errorBody = response.errorBody()?.string(),
        )
        updateSecurityNoticesFromActiveExam(activeExam)
        // This only sets a block and never resets it to null, so an earlier block stays until
        // replaced.
        activeExam?.let(::toUjianActivityBlockState)?.let { block ->
            _ujianActivityBlock.value = block
        }
        return activeExam
    }

    // Local answers marked dirty are never overwritten or deleted.
    private suspend fun hydrateInitialAnswers(sessionId: String, exam: ExamDto) {
        exam.questions.forEach { question ->
            val initialAnswer = exam.initialAnswers[question.id]
            val local = database.answerDao().findForQuestion(sessionId, question.id)
            if (initialAnswer == null) {
                // A clean local row with no server answer is removed, keeping local answers in
                // line with the server.
                if (local != null && !local.dirty) database.answerDao().deleteForQuestion(sessionId, question.id)
            } else if (local?.dirty != true) {
                database.answerDao().upsert(
                    AnswerEntity(
                        examSessionId = sessionId,
                        questionId = question.id,
                        responseJson = json.encodeToString(JsonElement.serializer(), initialAnswer),
                        updatedAtMs = now(),
                        dirty = false,
                    ),
                )
            }
        }
    }

}
