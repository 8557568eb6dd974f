/*
 * Hosts the Compose UI and passes the body several inputs: the repository's block flow, the first
 * saved server and session, and Compose states that this activity's callbacks write. The body
 * switches exam security mode through onExamSecurityModeChanged, which toggles FLAG_SECURE and
 * lock task. Only while that mode is on do the stop, leave-hint, multi-window and focus callbacks
 * send SecurityEventType reports through report. Focus taken by the body's own dialogs is not
 * counted.
 */
package id.torledex.exam

import android.app.NotificationManager
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import id.torledex.exam.data.model.SecurityEventType
import id.torledex.exam.di.AppViewModelFactory
import id.torledex.exam.ui.InitialAppState
import id.torledex.exam.ui.TorledexExamAppBody
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The app's start: hands the body its state and reports what its own callbacks see while an
 * exam is open.
 */
class MainActivity : ComponentActivity() {
    private val container by lazy { (application as ExamApplication).container }
    /**
     * Null until both first values arrive; the MutableState itself is passed to the body, so the
     * body sees the later assignment.
     */
    private val initialState = mutableStateOf<InitialAppState?>(null)
    private val lastSecurityBlockMessage = mutableStateOf<String?>(null)
    private val resolvedSecurityBlockMessage = mutableStateOf<String?>(null)
    private val floatingWindowWarningMessage = mutableStateOf<String?>(null)
    private val dndPolicyAccessGranted = mutableStateOf(false)
    private val dndEnabled = mutableStateOf(false)
    /**
     * Holds the last value the body reported; every security report checks it, and a repeated
     * value is ignored.
     */
    private var examSecurityMode = false
    private var internalExamDialogVisible = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val repository = container.repository
        val factory = AppViewModelFactory(container)
        // Later changes to the server config or session do not reach initialState from here.
        lifecycleScope.launch {
            initialState.value = InitialAppState(repository.serverConfig.first(), repository.session.first())
        }
        setContent {
            // Collected on the main thread: the block can be set from the sync worker's thread.
            val block by repository.ujianActivityBlock.collectAsStateWithLifecycle(context = Dispatchers.Main)
            MaterialTheme {
                TorledexExamAppBody(
                    securityBlockMessage = block?.reason,
                    onExamSecurityModeChanged = ::onExamSecurityModeChanged,
                    onInternalExamDialogVisibilityChanged = { internalExamDialogVisible = it },
                    dndPolicyAccessGranted = dndPolicyAccessGranted.value,
                    dndEnabled = dndEnabled.value,
                    onOpenDndSettings = {
                        startActivity(Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS))
                    },
                    floatingWindowWarningMessage = floatingWindowWarningMessage.value,
                    onFloatingWindowWarningDismissed = { floatingWindowWarningMessage.value = null },
                    container = container,
                    factory = factory,
                    lastSecurityBlockMessage = lastSecurityBlockMessage,
                    resolvedSecurityBlockMessage = resolvedSecurityBlockMessage,
                    initialState = initialState,
                )
            }
        }
    }

    /**
     * Runs again when the user returns from the notification policy settings opened by
     * onOpenDndSettings, so both flags pick up what was changed there.
     */
    override fun onResume() {
        super.onResume()
        val notificationManager = getSystemService(NotificationManager::class.java)
        dndPolicyAccessGranted.value = notificationManager.isNotificationPolicyAccessGranted
        // Any filter other than INTERRUPTION_FILTER_ALL counts as Do Not Disturb on, such as
        // priority only, alarms only or none.
        dndEnabled.value = notificationManager.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL
    }

    private fun onExamSecurityModeChanged(enabled: Boolean) {
        // Repeated calls with the same value change nothing and report nothing a second time.
        if (enabled == examSecurityMode) return
        examSecurityMode = enabled
        if (enabled) {
            // Keeps the window out of screenshots, screen recording and the recent apps thumbnail.
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            // Any exception from startLockTask is reported as KIOSK_NOT_PERMITTED instead of
            // crashing. The report carries the exception's message, or the fixed text when it has
            // none.
            runCatching { startLockTask() }
                .onSuccess { report(SecurityEventType.LOCK_TASK_STARTED, "Lock task dimulai") }
                .onFailure { report(SecurityEventType.KIOSK_NOT_PERMITTED, it.message ?: "Lock task ditolak") }
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            runCatching { stopLockTask() }
        }
    }

    override fun onStop() {
        super.onStop()
        // Reported on every stop in exam mode, whatever hid the activity.
        if (examSecurityMode) report(SecurityEventType.APP_BACKGROUNDED, "Aplikasi masuk ke latar belakang")
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (examSecurityMode) report(SecurityEventType.RECENT_APPS_OPENED, "Tombol Home/Recent Apps ditekan")
    }

    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean, newConfig: Configuration) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig)
        // Only entering multi-window is reported; leaving it sends nothing.
        if (examSecurityMode && isInMultiWindowMode) {
            report(SecurityEventType.MULTI_WINDOW_DETECTED, "Mode multi-window aktif")
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus lost while resumed and with none of the app's own dialogs shown means another
        // window is drawn over the exam.
        if (hasFocus || !examSecurityMode || internalExamDialogVisible) return
        // Focus lost while not resumed is left to the lifecycle reports, so a pause or stop is not
        // also counted as an overlay.
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
        // Each qualifying focus loss sets the warning again and sends a new report.
        floatingWindowWarningMessage.value = "Aplikasi lain terdeteksi menutupi layar ujian. Tutup aplikasi tersebut untuk melanjutkan."
        report(SecurityEventType.FLOATING_WINDOW_DETECTED, "Jendela lain mengambil fokus layar ujian")
    }

    /**
     * Runs fire-and-forget on lifecycleScope, so a report still running when the activity is
     * destroyed is cancelled with that scope.
     */
    private fun report(type: SecurityEventType, detail: String) {
        lifecycleScope.launch { container.repository.reportSecurityEvent(type, detail) }
    }
}
