package id.torledex.exam.data.repository

import android.content.Context
import android.util.Log
import id.torledex.exam.data.config.ServerConfig
import id.torledex.exam.data.model.AnswerPayload
import id.torledex.exam.data.model.AuthSession
import id.torledex.exam.data.model.SecurityEventType
import id.torledex.exam.data.model.UjianActivityBlockState
import id.torledex.exam.data.model.UjianActivityRequest
import id.torledex.exam.data.remote.ApiProvider
import id.torledex.exam.data.sync.SyncScheduler
import id.torledex.exam.data.local.AppDatabase
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import retrofit2.HttpException

class ExamRepository(
    private val appContext: Context,
    private val database: AppDatabase,
    private val apiProvider: ApiProvider,
    private val json: Json,
    private val serverConfig: Flow<ServerConfig?>,
    private val session: Flow<AuthSession?>,
    private val _ujianActivityBlock: MutableStateFlow<UjianActivityBlockState?>
) {
    private var securityNoticeExamKey: String? = null

    /**
     * Pushes unsent answers to the server and, when [includeActivities] is set,
     * retries the pending security activity events of the current exam.
     */
    suspend fun syncPendingNow(includeActivities: Boolean) {
        val config = serverConfig.first() ?: return
        val authSession = session.first()
        val api = apiProvider.api(config.baseUrl)

        if (authSession != null) {
            val dirtyAnswers = database.answerDao().dirtyAnswers()
            dirtyAnswers.forEach { pending ->
                val payload = AnswerPayload(
                    examId = pending.examSessionId,
                    questionId = pending.questionId,
                    answer = json.decodeFromString(JsonElement.serializer(), pending.answerJson),
                    deviceId = getDeviceId(),
                    updatedAtEpochMillis = pending.updatedAtEpochMillis
                )
                api.saveUjianAnswer(
                    authorization = bearer(authSession),
                    body = toUjianAnswerRequest(payload.answer, pending.questionId)
                ).also { response ->
                    parseSaveUjianAnswerResponse(response.code(), response.body()?.string(), response.errorBody()?.string())
                }
                // Marked only after the save call returns. An exception ends the loop and leaves
                // the remaining answers dirty.
                database.answerDao().markSynced(pending.examSessionId, pending.questionId)
            }
        }

        if (!includeActivities || authSession == null) return
        // Without an exam key, no activity is retried.
        val examKey = securityNoticeExamKey ?: return
        var activitySyncFailed = false
        // Runs before the batch is read, so the batch reflects this update.
        database.securityEventDao().markPendingOutsideSessionSynced(examKey)
        val pendingEvents = database.securityEventDao().pendingForSession(examKey, ACTIVITY_SYNC_LIMIT)
        // Last synced occurrence per event type, used to throttle repeated events
        val syncedActivityWindows = mutableMapOf<SecurityEventType, Long>()
        pendingEvents.forEach { event ->
            runCatching {
                // An unknown stored type makes valueOf throw. That counts as a failure, so the
                // event stays pending.
                val eventType = SecurityEventType.valueOf(event.type)
                if (!shouldSendToBackend(eventType)) {
                    // Marked synced so that event types never sent to the backend are not retried.
                    database.securityEventDao().markSynced(event.id)
                    return@runCatching
                }
                val previousSyncedAt = syncedActivityWindows[eventType]
                val throttleMillis = activityThrottleMillis(eventType)
                if (previousSyncedAt != null && throttleMillis > 0 && event.occurredAtEpochMillis - previousSyncedAt < throttleMillis) {
                    database.securityEventDao().markSynced(event.id)
                    return@runCatching
                }
                Log.d(
                    EXAM_SECURITY_LOG_TAG,
                    "Retry activity ${toUjianActivityType(eventType, event.detail)}: ${toUjianActivityDescription(eventType, event.detail)}"
                )
                val response = api.sendUjianActivity(
                    authorization = bearer(authSession),
                    body = UjianActivityRequest(
                        activityType = toUjianActivityType(eventType, event.detail),
                        deskripsi = toUjianActivityDescription(eventType, event.detail)
                    )
                )
                val body = response.body()?.string()
                val errorBody = response.errorBody()?.string()
                // Both bodies are read before this check because a response body can be consumed
                // only once, and the two parsers below share the same strings.
                if (!response.isSuccessful) throw HttpException(response)
                parseUjianActivityResponse(
                    code = response.code(),
                    body = body,
                    errorBody = errorBody
                )?.let { activityBlock ->
                    _ujianActivityBlock.value = activityBlock
                }
                parseUjianActivityOutCounter(
                    code = response.code(),
                    body = body,
                    errorBody = errorBody
                )?.let { outUjianCounter -> applyServerOutUjianCounter(outUjianCounter) }
                database.securityEventDao().markSynced(event.id)
                // Only events actually sent move the throttle window. With a 5000 ms throttle and
                // a send at 1000, an event at 4000 is dropped and one at 7000 is sent.
                syncedActivityWindows[eventType] = event.occurredAtEpochMillis
            }.onFailure { error ->
                activitySyncFailed = true
                Log.w(EXAM_SECURITY_LOG_TAG, "Failed to retry activity ${event.type}: ${error.message}", error)
            }
        }
        if (activitySyncFailed) {
            // Thrown only after every event has been tried, so one failure does not stop the rest.
            // Failed events stay pending for a later run.
            throw IllegalStateException("Gagal sinkron aktivitas ujian")
        }
        // A full batch means more events may still be waiting
        if (pendingEvents.size == ACTIVITY_SYNC_LIMIT) {
            // Not reached when any activity failed, because the throw above ends the call first.
            SyncScheduler.enqueue(appContext)
        }
    }

    private companion object {
        const val ACTIVITY_SYNC_LIMIT = 20
        const val EXAM_SECURITY_LOG_TAG = "TorledexExamActivity"
    }
}
