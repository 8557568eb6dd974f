package id.torledex.exam.data.repository

import id.torledex.exam.data.config.SessionStore
import id.torledex.exam.data.local.AppDatabase
import id.torledex.exam.data.model.AuthSession
import id.torledex.exam.data.model.ExamHomeData
import id.torledex.exam.data.model.LoginRequest
import id.torledex.exam.data.model.ManualLoginRequest
import id.torledex.exam.data.remote.RealtimeClient
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

class ExamRepository(private val sessionStore: SessionStore, private val database: AppDatabase, private val realtimeClient: RealtimeClient) {
    val session: Flow<AuthSession?> = sessionStore.session

    private companion object

    suspend fun clearSessionIfAccessExpired(error: Throwable): Boolean {
        // Any other error returns false with no side effects.
        if (!isAccessExpired(error)) return false
        realtimeClient.disconnect()
        clearUjianActivityBlock()
        sessionStore.clear()
        return true
    }
    suspend fun loginWithQr(qrPayload: String): AuthSession {
        // The activity block is cleared before the request, so it is gone even if login fails.
        clearUjianActivityBlock()
        val service = api()
        val payload = parseLoginQrPayload(qrPayload)
        val response = service.loginWithQr(
            LoginRequest(
                noUjian = payload.noUjian,
                mobileQrToken = payload.mobileQrToken
            )
        )
        val body = parseLoginResponse(response.code(), response.body()?.string(), response.errorBody()?.string())
        // The session is saved only after the response has been parsed into a body.
        val savedSession = body.toAuthSession().also { sessionStore.save(it) }
        return savedSession
    }

    suspend fun loginManual(noUjian: String, password: String): AuthSession {
        clearUjianActivityBlock()
        val service = api()
        val response = service.loginManual(ManualLoginRequest(noUjian = noUjian, password = password))
        val body = parseLoginResponse(response.code(), response.body()?.string(), response.errorBody()?.string(), isManualLogin = true)
        val savedSession = body.toAuthSession().also { sessionStore.save(it) }
        return savedSession
    }

    suspend fun logout() {
        val session = session.first()
        if (session != null) {
            // Sync and server logout failures are swallowed so the local cleanup below always
            // runs. Pending activities are left out of this sync.
            runCatching { syncPendingNow(includeActivities = false) }
            runCatching { api().logout(bearer(session)) }
            // Stored answers are deleted even when the sync above failed.
            database.answerDao().deleteForSession(session.examSessionId)
        }
        realtimeClient.disconnect()
        clearUjianActivityBlock()
        sessionStore.clear()
    }

    suspend fun loadExamHome(): ExamHomeData {
        val session = requireSession()
        // With no active exam, schedules and results are still loaded, since null is not 3.
        val activeExam = loadActiveExam(session)
        // Schedules and results are skipped while the active exam has status 3.
        val loadScheduleItems = activeExam?.statusUjian != 3
        val loadLiveResults = activeExam?.statusUjian != 3
        updateSecurityNoticesFromActiveExam(activeExam)
        return ExamHomeData(
            participant = session.participant,
            activeExam = activeExam,
            scheduleItems = if (loadScheduleItems) {
                loadSchedules(session)
            } else {
                emptyList()
            },
            liveResults = if (loadLiveResults) {
                loadExamResults(session)
            } else {
                emptyList()
            }
        )
    }

}
