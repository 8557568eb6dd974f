package id.torledex.exam.data.repository

import android.content.Context
import id.torledex.exam.data.local.AnswerEntity
import id.torledex.exam.data.local.AppDatabase
import id.torledex.exam.data.model.AnswerPayload
import id.torledex.exam.data.model.AuthSession
import id.torledex.exam.data.remote.RealtimeClient
import id.torledex.exam.data.sync.SyncScheduler
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

// Keeps exam answers in the local database, pushes them over the realtime channel
// and the exam API, and submits the finished exam.
class ExamRepository(
    private val appContext: Context,
    private val database: AppDatabase,
    sessionStore: SessionStore,
    private val realtimeClient: RealtimeClient,
    private val json: Json,
) {
    val session: Flow<AuthSession?> = sessionStore.session

    private companion object

    suspend fun saveAnswer(questionId: String, answer: JsonElement) {
        val session = requireSession()
        // The payload and the stored row share this one timestamp.
        val payload = AnswerPayload(
            sessionId = session.examSessionId,
            questionId = questionId,
            answer = answer,
            deviceId = getDeviceId(),
            updatedAtEpochMillis = now(),
        )
        // The answer is stored with pendingSync set before any network call, so it survives when
        // both the realtime send and the API save fail.
        database.answerDao().upsert(
            AnswerEntity(
                sessionId = session.examSessionId,
                questionId = questionId,
                answerJson = json.encodeToString(JsonElement.serializer(), answer),
                updatedAtEpochMillis = payload.updatedAtEpochMillis,
                pendingSync = true,
            ),
        )
        // A failed realtime send still falls through to the API save below.
        if (!realtimeClient.sendAnswer(payload)) {
            SyncScheduler.enqueue(appContext)
        }

        // Any failure of the direct API save leaves the answer pending for background sync.
        runCatching {
            api().saveUjianAnswer(session.bearer(), answer.toUjianAnswerRequest(questionId)).let {
                parseSaveUjianAnswerResponse(it.code(), it.body()?.string(), it.errorBody()?.string())
            }
            // Reached only when the response parse does not throw; a rejected save keeps the row
            // pending.
            database.answerDao().markSynced(session.examSessionId, questionId)
        }.onFailure {
            SyncScheduler.enqueue(appContext)
        }
    }

    suspend fun submitExam(): String {
        val session = requireSession()
        // A server without the sync endpoint must not block submitting the exam.
        runCatching {
            syncPendingNow()
        }.onFailure { error ->
            if (!error.isMissingEndpoint()) throw error
        }
        val response = api().finishUjian(session.bearer())
        val message = parseFinishUjianResponse(response.code(), response.body()?.string(), response.errorBody()?.string())
        // Local answers are deleted only after the finish response parses without throwing; any
        // exception above leaves them stored.
        database.answerDao().deleteForSession(session.examSessionId)
        realtimeClient.disconnect()
        clearExamSecurityNotices()
        return message
    }

}
