/*
 * Checks the exam's guards against leaving it: back presses, backgrounding, recent apps,
 * multi-window, floating windows and the server ending the exam. Each guard is triggered through
 * the activity's lifecycle or callbacks. It is then checked by the activities the server received
 * and the text on screen. Events that cannot be sent stay in the local security_events table until
 * the sync-pending work sends them.
 */
package id.torledex.exam

import android.app.ActivityManager
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.view.WindowManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import id.torledex.exam.data.model.SecurityEventType
import java.net.URI
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import stubs.ExamServer

@RunWith(AndroidJUnit4::class)
class ExamSecurityTest : AppTestSupport() {
    private fun openExam() {
        login()
        waitForText("Matematika")
        compose.onAllNodesWithText("Pilih")[1].scrolledTo().performClick() // schedule 12, no token
        waitForText("Mulai Ujian")
        click("Mulai Ujian")
        waitForText("Berikutnya")
    }

    /**
     * Activity types the server recorded for U-001.
     */
    private fun activities() = server.state.activitiesOf("U-001")

    /** Waits (running the main looper) until the stub has received exactly these activity types. */
    private fun waitForActivities(vararg types: String) =
        compose.waitUntil(10_000) { compose.waitForIdle(); activities().sorted() == types.sorted() }

    /**
     * Opens the app's database file directly and read-only, and counts the security events not yet
     * marked synced.
     */
    private fun pendingEvents(): Long = SQLiteDatabase.openDatabase(
        app.getDatabasePath("torledex_exam.db").path, null, SQLiteDatabase.OPEN_READONLY,
    ).use { DatabaseUtils.longForQuery(it, "SELECT COUNT(*) FROM security_events WHERE synced = 0", null) }

    private fun leaveAndReturn() {
        // Dropping to CREATED pauses and stops the activity, as leaving the app does; RESUMED
        // brings it back.
        scenario!!.moveToState(Lifecycle.State.CREATED)
        scenario!!.moveToState(Lifecycle.State.RESUMED)
    }

    @Test
    fun backPressReportsNavigationAttemptAndShowsNotice() {
        openExam()
        // The back press goes through the activity's dispatcher, as the system back would.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitForText("Percobaan menekan tombol Back terdeteksi")
        waitForText("Berikutnya") // still on the exam
    }

    @Test
    fun leavingTheAppReportsAppBackgroundOncePerThrottleWindow() {
        openExam()
        leaveAndReturn()
        waitForActivities("APP_BACKGROUND")
        waitForText("Keluar dari aplikasi terdeteksi")
        leaveAndReturn() // inside the 60 s window: not sent again
        scenario!!.onActivity { it.onMultiWindowModeChanged(true, it.resources.configuration) }
        // In the sorted comparison, the second leave added nothing, while multi-window, a
        // different type, was sent.
        waitForActivities("APP_BACKGROUND", "MULTI_WINDOW")
    }

    @Test
    fun passingTheExitLimitBlocksTheExam() {
        openExam()
        leaveAndReturn()
        scenario!!.onActivity {
            // Leaving the activity by user action is reported as opening recent apps.
            InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(it)
            it.onMultiWindowModeChanged(true, it.resources.configuration)
        }
        waitForActivities("APP_BACKGROUND", "RECENT_APPS_OPENED", "MULTI_WINDOW")
        waitForText("Berikutnya") // three exits are allowed
        // The fourth exit, of a type the activity's 60 s throttles have not seen yet.
        runBlocking { app.container.repository.reportSecurityEvent(SecurityEventType.FORCE_CLOSE, "Aplikasi ditutup paksa") }
        waitForText("Ujian Diblokir") // overlay
        waitForText("Ujian diblokir") // the exam screen's blocked state
        // The block message names the limit of more than 3 exits.
        waitForText("lebih dari 3 kali", substring = true)
        // Once the exam is blocked, no navigation remains.
        compose.onAllNodes(hasText("Berikutnya")).assertCountEquals(0)
    }

    @Test
    fun heartbeatFindingTheExamStoppedShowsTheSystemExitMessage() {
        openExam()
        // Only the server's clock jumps the hour. advanceTime then moves both clocks by 45 s, and
        // within that span the app's heartbeat finds the exam ended.
        now += Duration.ofMinutes(60).toMillis() // the stub ends the 60-minute exam
        advanceTime(Duration.ofSeconds(45))
        waitForText("Ujian dihentikan")
        waitForText("Ujian tidak lagi aktif di sistem", substring = true)
    }

    @Test
    fun eventThatFailsToSendIsKeptAndRetriedBySync() {
        openExam()
        // The port is kept so a new server can take over the address the app stored.
        val port = URI(server.baseUrl).port
        server.shutdown()
        leaveAndReturn()
        val work = WorkManager.getInstance(app)
        fun syncWork() = work.getWorkInfosForUniqueWork("sync-pending").get()
        // The send failed, and so did the sync job's first run: it waits for its retry.
        waitFor { syncWork().any { it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount == 1 } }
        // The background event is kept unsynced in the local table.
        assertEquals(1L, pendingEvents())
        val restarted = ExamServer(state = server.state, clock = { now }).apply { start(port) }
        try {
            // Ends the retry's backoff so the test driver runs the sync now.
            WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(syncWork().single().id)
            // The server gets the event exactly once, and the local row is marked synced.
            waitFor { activities() == listOf("APP_BACKGROUND") && pendingEvents() == 0L }
        } finally {
            // This server is separate from the base class's, so it is shut down here.
            restarted.shutdown()
        }
    }

    @Test
    fun examWindowIsSecureLockedAndWarnsOfFloatingWindows() {
        openExam()
        val activityManager = app.getSystemService(ActivityManager::class.java)!!
        // While the exam is open, the activity is in locked task mode.
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, activityManager.lockTaskModeState)
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays.
        scenario!!.onActivity { assertTrue(it.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0) }
        // Losing focus while no app dialog is shown counts as another window covering the exam.
        scenario!!.onActivity { it.onWindowFocusChanged(false) }
        waitForText("Aplikasi lain terdeteksi menutupi layar ujian", substring = true)
        waitForActivities("FLOATING_WINDOW_DETECTED")
        click("Mengerti")
        compose.onAllNodes(hasText("Mengerti")).assertCountEquals(0)
        // Focus lost to the app's own exit dialog is no warning; leaving the exam undoes both.
        click("Keluar")
        waitForText("Ya")
        scenario!!.onActivity { it.onWindowFocusChanged(false) }
        compose.onAllNodes(hasText("Mengerti")).assertCountEquals(0)
        click("Ya")
        waitForText("Nomor Ujian")
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, activityManager.lockTaskModeState)
        scenario!!.onActivity { assertFalse(it.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0) }
    }
}
