/*
 * Each test gets a fresh test WorkManager, cleared stores and a running server before it runs, and
 * its activity, realtime client and server are closed after it. Helpers find nodes by their
 * visible text, scroll to them when they can and wait with timeouts, because screens change
 * asynchronously. The test's now drives the server's clock, and advanceTime keeps that clock in
 * step with the main looper.
 */
package id.torledex.exam

import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import id.torledex.exam.data.config.ServerConfigStore
import id.torledex.exam.data.config.SessionStore
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import stubs.ExamServer

/**
 * Starts the stub exam server and the app from MainActivity, with the stored server and session
 * cleared, and drives the screens as a user would.
 */
abstract class AppTestSupport {
    /**
     * The rule is empty because the activity is launched by ActivityScenario in launchApp, not by
     * the rule.
     */
    @get:Rule
    val compose: ComposeTestRule = createEmptyComposeRule()

    /**
     * Milliseconds read by the server's clock lambda; tests move this value to make server time
     * pass.
     */
    protected var now = System.currentTimeMillis()
    protected val server = ExamServer(clock = { now })
    protected var scenario: ActivityScenario<MainActivity>? = null
    protected val app: ExamApplication get() = ApplicationProvider.getApplicationContext()

    @Before
    fun startServerAndClearStores() {
        // A synchronous executor runs enqueued work inline, so a sync job has already run by the
        // time a wait checks its state.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        // A stored session or server config would otherwise carry over from an earlier test and
        // skip the setup screen.
        runBlocking {
            SessionStore(app).clear()
            ServerConfigStore(app).clear()
        }
        server.start()
    }

    @After
    fun stopAppAndServer() {
        // The activity closes first, then the realtime client disconnects, and only then does the
        // server go away.
        scenario?.close()
        app.container.repository.realtimeClient.disconnect()
        server.shutdown()
    }

    protected fun launchApp() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    protected fun restartApp() {
        scenario?.close()
        launchApp()
    }

    protected fun waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 15_000) {
        compose.waitUntil(timeoutMillis) {
            compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
        }
    }

    protected fun click(text: String) {
        // onNodeWithText needs exactly one matching node, so a text shown more than once must be
        // picked with onAllNodesWithText instead.
        compose.onNodeWithText(text).scrolledTo().performClick()
    }

    protected fun type(label: String, value: String) {
        // A label alone may also match plain text; requiring a set-text action picks the field
        // that shows it.
        compose.onNode(hasText(label) and hasSetTextAction()).scrolledTo().performTextInput(value)
    }

    /** Scrolls to the node when it sits in a scrolling column; screens without one are left as they are. */
    protected fun SemanticsNodeInteraction.scrolledTo(): SemanticsNodeInteraction =
        apply { runCatching { performScrollTo() } }

    /** Moves Robolectric's clock (the app's timers) and the stub server's clock together. */
    protected fun advanceTime(duration: Duration) {
        // The server clock moves first, so timers that fire during the idle already see the later
        // server time.
        now += duration.toMillis()
        shadowOf(Looper.getMainLooper()).idleFor(duration)
        compose.waitForIdle()
    }

    protected fun connect() {
        launchApp()
        // Cek & Simpan marks the setup screen; Nomor Ujian appears once the address is saved and
        // the login screen shows.
        waitForText("Cek & Simpan")
        type("Base URL", server.baseUrl)
        click("Cek & Simpan")
        waitForText("Nomor Ujian")
    }

    /** The token of the session the app has stored. */
    protected fun sessionToken(): String = runBlocking { app.container.repository.session.first()!!.token }

    /** Calls the stub server directly, as another client would; returns the body. */
    protected fun callServer(method: String, path: String, json: String = "{}", token: String? = null): String =
        OkHttpClient().newCall(
            Request.Builder().url(server.baseUrl + path)
                .method(method, json.toRequestBody("application/json".toMediaType()).takeIf { method != "GET" })
                .apply { token?.let { header("Authorization", "Bearer $it") } }.build(),
        ).execute().use { it.body!!.string() }

    protected fun login(noUjian: String = "U-001", password: String = "ani123") {
        connect()
        type("Nomor Ujian", noUjian)
        type("Password", password)
        click("Masuk")
        waitForText("Jadwal Ujian")
    }

    /** Logs in, chooses the schedule with this alias (Pengetahuan Umum needs the token UJIAN7) and starts it. */
    protected fun startExam(alias: String = "Matematika", token: String? = null) {
        login()
        waitForText(alias)
        // Pilih repeats for every schedule, so the one picked is the button whose parent also
        // holds the alias text.
        compose.onNode(hasText("Pilih") and hasParent(hasAnyChild(hasText(alias)))).scrolledTo().performClick()
        if (token != null) {
            waitForText("Token Ujian")
            // At this point the token dialog's field must be the only node with a set-text action.
            compose.onNode(hasSetTextAction()).performTextInput(token)
            click("Ya")
        }
        waitForText("Mulai Ujian")
        click("Mulai Ujian")
        // Berikutnya appears once the exam screen is open.
        waitForText("Berikutnya")
    }

    /** Waits for a condition off the screen (the stub's state), letting the app's main thread run meanwhile. */
    protected fun waitFor(condition: () -> Boolean) = compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
}
