package id.torledex.exam.data.repository

import android.content.Context
import android.util.Log
import id.torledex.exam.data.local.AppDatabase
import id.torledex.exam.data.local.SecurityEventEntity
import id.torledex.exam.data.model.ActiveExamDto
import id.torledex.exam.data.model.AuthSession
import id.torledex.exam.data.model.ExamDto
import id.torledex.exam.data.model.SecurityEventType
import id.torledex.exam.data.model.UjianActivityBlockState
import id.torledex.exam.data.sync.SyncScheduler
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

class ExamRepository(
    private val appContext: Context,
    private val database: AppDatabase,
    private val session: Flow<AuthSession?>,
) {
    private var pendingActiveExamJadwalId: String? = null
    private var pendingActiveExamOutUjianCounter: Int? = null
    private var securityNoticeExamKey: String? = null
    private var securityNoticeJadwalId: String? = null

    // ===================== Aktivitas Ujian / Security Event =====================

    suspend fun reportSecurityEvent(type: SecurityEventType, detail: String) {
        val occurredAt = now()
        // Notices are recorded before the backend filter, so local-only event types still update
        // them.
        recordExamSecurityNotice(type, occurredAt)

        if (!shouldSendToBackend(type)) {
            Log.d("TorledexExamActivity", "Local-only activity ${type.name}: $detail")
            return
        }

        val currentSession = session.first()
        val examSession = securityNoticeExamKey
        if (currentSession == null) {
            Log.w("TorledexExamActivity", "Skip activity ${type.name}: no authenticated session")
            return
        }
        if (examSession == null) {
            Log.d("TorledexExamActivity", "Skip activity ${type.name}: no active exam key")
            return
        }

        val activityType = toUjianActivityType(type, detail)
        val activityDescription = toUjianActivityDescription(type, detail)
        if (shouldThrottleActivity(activityType, type, occurredAt)) {
            Log.d("TorledexExamActivity", "Throttle activity $activityType")
            return
        }
        // This catches repeats already in the database within the throttle window, which the
        // in-memory throttle above may not know about.
        if (hasRecentPersistedActivity(examSession, type, occurredAt)) {
            Log.d("TorledexExamActivity", "Skip duplicate activity $activityType")
            return
        }

        // The row is stored unsynced before the send, so a failed send leaves it for the sync job
        // that `SyncScheduler.enqueue` schedules.
        val localId = database.securityEventDao().insert(
            SecurityEventEntity(
                sessionId = examSession,
                participantId = currentSession.participant.id,
                type = type.name,
                detail = detail,
                deviceId = deviceId,
                occurredAt = occurredAt,
                synced = false,
            ),
        )

        val remoteSuccess = runCatching {
            Log.d("TorledexExamActivity", "Sending activity $activityType: $activityDescription")
            sendUjianActivity(currentSession, activityType, activityDescription, type)
            true
        }.onFailure {
            Log.w("TorledexExamActivity", "Failed to send activity ${type.name}: ${it.message}", it)
        }.getOrDefault(false)

        if (remoteSuccess) {
            database.securityEventDao().markSynced(localId)
        } else {
            SyncScheduler.enqueue(appContext)
        }
    }

    private fun bindExamSecurityNotices(exam: ExamDto) {
        // Binding a different exam drops the notices kept for the previous one.
        if (securityNoticeExamKey != null && securityNoticeExamKey != exam.id) {
            clearExamSecurityNotices()
        }
        securityNoticeExamKey = exam.id
        securityNoticeJadwalId = exam.jadwalId
        applyPendingActiveExamCounter(exam)
    }

    private fun updateSecurityNoticesFromActiveExam(activeExam: ActiveExamDto?) {
        // Any status other than live clears the notices, including a missing active exam.
        if (activeExam == null || activeExam.statusUjian != ACTIVE_EXAM_STATUS_LIVE) {
            clearExamSecurityNotices()
            return
        }

        pendingActiveExamJadwalId = activeExam.jadwalId
        // A counter of zero or less is treated as absent. The values are kept pending so
        // `bindExamSecurityNotices` can apply them if no exam is bound yet.
        pendingActiveExamOutUjianCounter = activeExam.outUjianCounter?.takeIf { it > 0 }
        if (securityNoticeExamKey == null) return

        val activeJadwalId = activeExam.jadwalId
        val currentJadwalId = securityNoticeJadwalId
        // Notices are cleared only when both schedule ids are known and differ. A null on either
        // side keeps them.
        if (activeJadwalId != null && currentJadwalId != null && activeJadwalId != currentJadwalId) {
            clearExamSecurityNotices()
            return
        }

        applyServerOutUjianCounter(activeExam.outUjianCounter)
    }

    private fun applyPendingActiveExamCounter(exam: ExamDto) {
        val counter = pendingActiveExamOutUjianCounter ?: return
        val pendingJadwalId = pendingActiveExamJadwalId
        // A pending counter is skipped only when both schedule ids are known and differ.
        if (pendingJadwalId != null && exam.jadwalId != null && pendingJadwalId != exam.jadwalId) return
        applyServerOutUjianCounter(counter)
    }

    private fun ActiveExamDto.toUjianActivityBlockState(): UjianActivityBlockState? {
        // This returns a block state only for a blocked participant. A blank reason falls back to
        // the default message.
        if (participantStatus != ACTIVE_EXAM_PARTICIPANT_STATUS_BLOCKED) return null
        return UjianActivityBlockState(
            title = "Ujian diblokir",
            message = blockReason?.takeIf { it.isNotBlank() } ?: "Akses ujian diblokir oleh sistem",
            outUjianCounter = outUjianCounter,
        )
    }

    private suspend fun hasRecentPersistedActivity(
        examSession: String,
        type: SecurityEventType,
        occurredAt: Long,
    ): Boolean {
        val throttleMs = activityThrottleMillis(type)
        if (throttleMs <= 0L) return false
        // The window is inclusive. With occurredAt 10000 and a 3000 ms throttle, rows at 7000 or
        // later count. A throttle of zero or less turns the check off.
        val since = occurredAt - throttleMs
        return database.securityEventDao().countRecentForSessionType(
            sessionId = examSession,
            type = type.name,
            sinceInclusive = since,
        ) > 0
    }

    private companion object {
        const val ACTIVE_EXAM_STATUS_LIVE = 3
        const val ACTIVE_EXAM_PARTICIPANT_STATUS_BLOCKED = 0
    }
}
