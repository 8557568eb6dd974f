package id.torledex.exam.data.repository

import id.torledex.exam.data.model.AuthSession
import id.torledex.exam.data.model.ExamSecurityNotice
import id.torledex.exam.data.model.SecurityEventType
import id.torledex.exam.data.model.isValidMobileAuthToken
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

// This file holds the final portion of the ExamRepository class. It covers the
// security-notice handling, activity and counter parsing, and throttling helpers.
// Members used here but declared in other parts of the class:
//   private fun JsonElement.asBoolean(): Boolean?
//   private fun JsonObject.intOf(vararg keys: String): Int?
class ExamRepository {
    private val json: Json = Json
    private val _examSecurityNotices = MutableStateFlow<List<ExamSecurityNotice>>(emptyList())
    private val securityNoticeThrottleLock = Any()
    private val securityNoticeLastShownAt = mutableMapOf<SecurityEventType, Long>()

    private var securityNoticeExamKey: String? = null

    /**
     * Non-2xx responses can still carry the counter, so the error body is parsed instead. Any
     * blank, malformed or non-object payload, an "error" flag of true, or a missing data.detail
     * object yields null.
     */
    private fun parseUjianActivityOutCounter(code: Int, body: String?, errorBody: String?): Int? {
        val payload = if (code in 200..299) body else errorBody
        if (payload.isNullOrBlank()) return null
        val root = runCatching { json.parseToJsonElement(payload).jsonObject }.getOrNull() ?: return null
        if (root["error"]?.asBoolean() == true) return null

        val data = root["data"] as? JsonObject ?: return null
        val detail = data["detail"] as? JsonObject ?: return null
        // All four key spellings are accepted, in snake and camel case.
        return detail.intOf(
            "out_ujian_counter",
            "outUjianCounter",
            "out_ujain_counter",
            "outUjainCounter"
        )
    }

    /**
     * NAVIGATION_ATTEMPT is sent as LEAVE_EXAM. Multi-window becomes SPLIT_SCREEN when the detail
     * mentions "split" in any case. Unlisted types fall back to the enum name.
     */
    private fun SecurityEventType.toUjianActivityType(detail: String): String {
        return when (this) {
            SecurityEventType.APP_BACKGROUNDED -> "APP_BACKGROUND"
            SecurityEventType.APP_RESUMED -> "APP_RESUMED"
            SecurityEventType.RECENT_APPS_OPENED -> "RECENT_APPS_OPENED"
            SecurityEventType.SCREEN_OFF -> "SCREEN_OFF"
            SecurityEventType.FLOATING_WINDOW_DETECTED -> "FLOATING_WINDOW_DETECTED"
            SecurityEventType.MULTI_WINDOW_DETECTED -> {
                if (detail.contains("split", ignoreCase = true)) "SPLIT_SCREEN" else "MULTI_WINDOW"
            }
            SecurityEventType.FORCE_CLOSE -> "FORCE_CLOSE"
            SecurityEventType.LOG_OUT -> "LOG_OUT"
            SecurityEventType.NAVIGATION_ATTEMPT -> "LEAVE_EXAM"
            SecurityEventType.SCREEN_MIRRORING_DETECTED -> "SCREEN_MIRRORING_DETECTED"
            else -> name
        }
    }

    /**
     * The listed types return false. Every other type, including any new one, returns true.
     */
    private fun SecurityEventType.shouldSendToBackend(): Boolean {
        return when (this) {
            SecurityEventType.APP_RESUMED,
            SecurityEventType.SCREEN_OFF,
            SecurityEventType.NAVIGATION_ATTEMPT,
            SecurityEventType.SCREEN_MIRRORING_DETECTED,
            SecurityEventType.COPY_PASTE_ATTEMPT,
            SecurityEventType.KIOSK_NOT_PERMITTED,
            SecurityEventType.SYNC_RESTORED,
            SecurityEventType.LOCK_TASK_STARTED,
            SecurityEventType.SCREEN_CAPTURE_ATTEMPT,
            SecurityEventType.OUT_UJIAN_COUNTER -> false
            else -> true
        }
    }

    private fun applyServerOutUjianCounter(counter: Int?) {
        // A null, zero or negative server counter leaves the notices unchanged.
        if (counter == null || counter <= 0) return
        val message = SecurityEventType.OUT_UJIAN_COUNTER.toExamSecurityNoticeMessage() ?: return
        val previous = _examSecurityNotices.value
        val previousNotice = previous.firstOrNull { it.type == SecurityEventType.OUT_UJIAN_COUNTER }
        // An unchanged count emits nothing, so collectors are not woken needlessly.
        if (previousNotice?.count == counter) return
        val occurredAt = now()
        val notice = ExamSecurityNotice(
            id = previousNotice?.id ?: occurredAt,
            type = SecurityEventType.OUT_UJIAN_COUNTER,
            message = message,
            count = counter,
            occurredAt = occurredAt
        )
        // The counter notice moves to the front. The cap is 8 entries.
        _examSecurityNotices.value = (listOf(notice) + previous.filterNot { it.type == SecurityEventType.OUT_UJIAN_COUNTER })
            .take(8)
    }

    private fun recordExamSecurityNotice(type: SecurityEventType, occurredAt: Long) {
        // Notices are recorded only while an exam key is set.
        if (securityNoticeExamKey == null) return
        val message = type.toExamSecurityNoticeMessage() ?: return
        // Types without a message return first, so they never touch the throttle map. Throttled
        // events are not counted.
        if (shouldThrottleSecurityNotice(type, occurredAt)) return
        val previous = _examSecurityNotices.value
        val existing = previous.firstOrNull { it.type == type }
        val notice = ExamSecurityNotice(
            id = occurredAt,
            type = type,
            message = message,
            count = (existing?.count ?: 0) + 1,
            occurredAt = occurredAt
        )
        // Newest first and one entry per type, at most 8 entries.
        _examSecurityNotices.value = (listOf(notice) + previous.filterNot { it.type == type }).take(8)
    }

    private fun shouldThrottleSecurityNotice(type: SecurityEventType, occurredAt: Long): Boolean {
        val minIntervalMs = type.securityNoticeThrottleMillis()
        // A zero interval, as for FORCE_CLOSE, never throttles and skips the lock and the map.
        if (minIntervalMs <= 0L) return false
        synchronized(securityNoticeThrottleLock) {
            val lastShownAt = securityNoticeLastShownAt[type] ?: 0L
            // Epoch millis are far above any interval, so the 0 default lets the first event
            // through. The timestamp moves only when a notice is shown. For SCREEN_OFF (5000 ms)
            // at 0, 4000 and 8000, the second is dropped and the third is shown, since 8000 - 0 >=
            // 5000.
            if (occurredAt - lastShownAt < minIntervalMs) return true
            securityNoticeLastShownAt[type] = occurredAt
            return false
        }
    }

    private fun SecurityEventType.toExamSecurityNoticeMessage(): String? {
        return when (this) {
            SecurityEventType.APP_BACKGROUNDED -> "Keluar dari aplikasi terdeteksi"
            SecurityEventType.RECENT_APPS_OPENED -> "Tombol Home/Recent Apps terdeteksi"
            SecurityEventType.SCREEN_OFF -> "Layar perangkat sempat mati"
            SecurityEventType.FLOATING_WINDOW_DETECTED -> "Overlay atau floating window terdeteksi"
            SecurityEventType.MULTI_WINDOW_DETECTED -> "Split screen atau multi-window terdeteksi"
            SecurityEventType.FORCE_CLOSE -> "Aplikasi tertutup saat ujian aktif"
            SecurityEventType.LOG_OUT -> "Logout saat ujian masih berlangsung"
            SecurityEventType.NAVIGATION_ATTEMPT -> "Percobaan menekan tombol Back terdeteksi"
            SecurityEventType.SCREEN_MIRRORING_DETECTED -> "Screen mirroring atau layar eksternal terdeteksi"
            SecurityEventType.COPY_PASTE_ATTEMPT -> "Percobaan copy/paste/select all diblokir"
            SecurityEventType.SCREEN_CAPTURE_ATTEMPT -> "Percobaan screenshot/rekam layar terdeteksi"
            SecurityEventType.OUT_UJIAN_COUNTER -> "Aktivitas keluar ujian tercatat"
            else -> null
        }
    }

    private fun SecurityEventType.securityNoticeThrottleMillis(): Long {
        return when (this) {
            SecurityEventType.SCREEN_OFF -> 5_000L
            SecurityEventType.SCREEN_CAPTURE_ATTEMPT,
            SecurityEventType.FLOATING_WINDOW_DETECTED -> 10_000L
            SecurityEventType.FORCE_CLOSE -> 0L
            SecurityEventType.SCREEN_MIRRORING_DETECTED -> 30_000L
            else -> 3_000L
        }
    }

    /**
     * Unlisted types use the caller's detail text unchanged.
     */
    private fun SecurityEventType.toUjianActivityDescription(detail: String): String {
        return when (this) {
            SecurityEventType.SYNC_RESTORED -> "Sinkronisasi aplikasi kembali normal"
            SecurityEventType.FORCE_CLOSE -> "Aplikasi tertutup saat ujian berlangsung"
            SecurityEventType.LOG_OUT -> "Peserta logout saat ujian masih berlangsung"
            SecurityEventType.KIOSK_NOT_PERMITTED -> "Mode kiosk atau lock task tidak aktif pada perangkat"
            SecurityEventType.LOCK_TASK_STARTED -> "Mode kiosk atau lock task berhasil aktif"

            SecurityEventType.APP_BACKGROUNDED -> "Peserta keluar dari aplikasi"
            SecurityEventType.APP_RESUMED -> "Peserta kembali membuka aplikasi ujian"
            SecurityEventType.RECENT_APPS_OPENED -> "Peserta membuka recent apps atau menekan tombol home"
            SecurityEventType.SCREEN_OFF -> "Layar perangkat mati saat ujian"
            SecurityEventType.FLOATING_WINDOW_DETECTED -> "Terdeteksi aplikasi lain menutupi layar ujian"
            SecurityEventType.MULTI_WINDOW_DETECTED -> "Peserta membuka mode multi-window atau split screen"
            SecurityEventType.NAVIGATION_ATTEMPT -> "Peserta mencoba meninggalkan halaman ujian"
            SecurityEventType.SCREEN_MIRRORING_DETECTED -> "Terdeteksi layar eksternal atau screen mirroring"
            SecurityEventType.COPY_PASTE_ATTEMPT -> "Peserta mencoba menggunakan copy, cut, paste, atau select all"
            SecurityEventType.SCREEN_CAPTURE_ATTEMPT -> "Peserta mencoba melakukan screenshot atau screen capture"
            else -> detail
        }
    }

    /**
     * This when has no else branch. Adding a SecurityEventType constant will not compile until it
     * is given an interval here.
     */
    private fun SecurityEventType.activityThrottleMillis(): Long {
        return when (this) {
            SecurityEventType.SCREEN_OFF,
            SecurityEventType.COPY_PASTE_ATTEMPT -> 5_000L
            SecurityEventType.APP_RESUMED -> 10_000L
            SecurityEventType.SCREEN_CAPTURE_ATTEMPT -> 10_000L
            SecurityEventType.FORCE_CLOSE -> 30_000L
            SecurityEventType.NAVIGATION_ATTEMPT,
            SecurityEventType.SCREEN_MIRRORING_DETECTED -> 30_000L
            SecurityEventType.LOG_OUT,
            SecurityEventType.OUT_UJIAN_COUNTER -> 0L
            SecurityEventType.KIOSK_NOT_PERMITTED,
            SecurityEventType.LOCK_TASK_STARTED,
            SecurityEventType.RECENT_APPS_OPENED,
            SecurityEventType.MULTI_WINDOW_DETECTED,
            SecurityEventType.FLOATING_WINDOW_DETECTED,
            SecurityEventType.SYNC_RESTORED,
            SecurityEventType.APP_BACKGROUNDED -> 60_000L
        }
    }

    /**
     * The token is trimmed before it is checked and used. An invalid token throws
     * IllegalStateException instead of sending a malformed header.
     */
    private fun AuthSession.bearer(): String {
        val value = token.trim()
        if (!isValidMobileAuthToken(value)) {
            throw IllegalStateException("Sesi login tidak valid. Silakan login kembali.")
        }
        return "Bearer $value"
    }

    private fun now() = System.currentTimeMillis()

    private class AccessExpiredException(message: String) : IllegalStateException(message)

    private companion object
}
