/*
 * Names event kinds as a serializable enum; each constant is written to and read from JSON under
 * its snake_case SerialName, so renaming a constant keeps the wire format but changing a
 * SerialName does not.
 */
package id.torledex.exam.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SecurityEventType {
    /**
     * Constant order does not affect JSON, since values are encoded by name, not ordinal.
     */
    @SerialName("app_backgrounded") APP_BACKGROUNDED,
    @SerialName("app_resumed") APP_RESUMED,
    @SerialName("floating_window_detected") FLOATING_WINDOW_DETECTED,
    @SerialName("kiosk_not_permitted") KIOSK_NOT_PERMITTED,
    @SerialName("lock_task_started") LOCK_TASK_STARTED,
    @SerialName("multi_window_detected") MULTI_WINDOW_DETECTED,
    @SerialName("navigation_attempt") NAVIGATION_ATTEMPT,
    @SerialName("recent_apps_opened") RECENT_APPS_OPENED,
    @SerialName("copy_paste_attempt") COPY_PASTE_ATTEMPT,
    @SerialName("screen_off") SCREEN_OFF,
    @SerialName("force_close") FORCE_CLOSE,
    @SerialName("log_out") LOG_OUT,
    @SerialName("screen_capture_attempt") SCREEN_CAPTURE_ATTEMPT,
    @SerialName("screen_mirroring_detected") SCREEN_MIRRORING_DETECTED,
    @SerialName("sync_restored") SYNC_RESTORED,
    @SerialName("out_ujian_counter") OUT_UJIAN_COUNTER,
}
