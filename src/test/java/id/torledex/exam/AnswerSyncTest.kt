/*
 * Tests how answers move between the app's local store and the exam server when the server drops
 * out or a reload fails. Tests stop the server, act through the screens or the repository, and
 * then bring a new server up on the same port with the old state through serverBack, so the base
 * URL the app stored still reaches it. Sync jobs are pushed on with WorkManager's test driver, and
 * the answers still waiting are read from the app database's dirty list.
 */
package id.torledex.exam

import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import id.torledex.exam.data.local.AppDatabase
import id.torledex.exam.data.sync.SyncWorker
import id.torledex.exam.ui.exam.AnswerCodec
import id.torledex.exam.ui.exam.AnswerCodec.AgreeDisagreeAnswerValue
import java.net.URI
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import stubs.ExamServer

@RunWith(AndroidJUnit4::class)
class AnswerSyncTest : AppTestSupport() {
    private var restarted: ExamServer? = null
    /**
     * A separate handle on the app's database, used to read the answers still marked dirty.
     */
    private val database by lazy { AppDatabase.create(app) }

    /** The stub comes back on the same port with the same state. */
    private fun serverBack() {
        val port = URI(server.baseUrl).port
        // Sharing server.state keeps the answers and results stored before the shutdown, and the
        // clock lambda keeps reading the test's now.
        restarted = ExamServer(state = server.state, clock = { now }).apply { start(port) }
    }

    @After
    fun stopRestartedServer() {
        restarted?.shutdown()
        database.close()
    }

    /** Logs in and starts the exam through the repository alone, without the screens. */
    private fun startOnTheServer(jadwalId: String, token: String) = runBlocking {
        // Runs the steps the screens would run, in order: save the server, log in as U-001, start
        // the schedule with its token, then start the exam time.
        app.container.repository.run {
            testAndSaveServer(server.baseUrl)
            loginManual("U-001", "ani123")
            startUjian(jadwalId, token)
            startUjianTime()
        }
    }

    private fun dirtyAnswers() = runBlocking { database.answerDao().dirtyAnswers() }.map { it.questionId }

    @Test
    fun anAnswerSavedWhileTheServerIsDownStaysDirtyAndTheSyncJobSendsItLater() {
        startExam()
        server.shutdown()
        click("A")
        val syncJobs = { WorkManager.getInstance(app).getWorkInfosByTag(SyncWorker::class.java.name).get() }
        // The save failed and the sync job ran at once, failed too and waits for its retry.
        waitFor { syncJobs().any { it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount == 1 } }
        // Only question 10201 is still unsent locally.
        assertEquals(listOf("10201"), dirtyAnswers())
        serverBack()
        // The retry waits on its backoff delay; marking that delay met lets the test driver run it
        // at once.
        val retrying = syncJobs().first { it.state == WorkInfo.State.ENQUEUED }
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(retrying.id)
        // The A tapped on 10201 reaches the server stored as option 2011.
        waitFor { server.state.answersOf("U-001")["10201"].toString() == """{"jawab":"2011"}""" }
        waitFor { dirtyAnswers().isEmpty() }
    }

    @Test
    fun aFailedSubmitShowsItsErrorWhichClearsAndTheNextOneSendsThePendingAnswerFirst() {
        startExam()
        server.shutdown()
        click("A") // right
        click("Selesai")
        click("Ya")
        // The submit cannot reach the stopped server, so the error shows and the exam stays open.
        waitForText("Gagal mengirim jawaban")
        click("Tutup")
        compose.onNodeWithText("Gagal mengirim jawaban").assertDoesNotExist()
        serverBack()
        click("Selesai")
        click("Ya")
        waitForText("Ujian berhasil diselesaikan")
        // The second submit sends the pending right answer first, so the single result scores 50.
        assertEquals("50", server.state.results().single().hasil)
    }

    @Test
    fun serverAnswersInTheirStoredFormsBecomeWhatTheScreenReads() {
        startOnTheServer("11", "UJIAN7")
        // Each entry is spliced after jawaban_id in the posted body, so it carries the question id
        // and one stored form.
        listOf(
            """"10101","jawab":"0"""", // no choice
            """"10102","jawab":"teks"""",
            """"10104","jawab_complex":"[\"1041\",\"1043\"]"""", // JSON as text
            """"10106","essy":"56"""",
            """"10108","benar_salah":"{\"1081\":1,\"1082\":0}"""",
            """"10109","setuju_tidak":{"1091":{"val":"1","argument":"x"},"1092":{"val":0}}""",
        ).forEach { callServer("POST", "api/mobile/ujian", """{"jawaban_id":$it}""", sessionToken()) }

        val answers = runBlocking { app.container.repository.loadExam() }.initialAnswers.mapValues { it.value.toString() }
        // 10101 is missing because its jawab of 0 is read as no choice.
        assertEquals(setOf("10102", "10104", "10106", "10108", "10109"), answers.keys)
        assertEquals("teks", AnswerCodec.essayValue(answers["10102"]))
        assertEquals(setOf("1041", "1043"), AnswerCodec.complexChoiceValues(answers["10104"]))
        assertEquals("56", AnswerCodec.shortAnswerValue(answers["10106"]))
        assertEquals(mapOf("1081" to true, "1082" to false), AnswerCodec.trueFalseValues(answers["10108"]))
        assertEquals(
            mapOf("1091" to AgreeDisagreeAnswerValue("setuju", "x"), "1092" to AgreeDisagreeAnswerValue("tidak")),
            AnswerCodec.agreeDisagreeValues(answers["10109"]),
        )
    }

    @Test
    fun theRetryButtonReloadsAnExamThatFailedToLoadAndItsAnswersSave() {
        startExam()
        // The reopened exam's questions fail once, then the stub answers again.
        val stub = server.server.dispatcher
        // Wraps the usual dispatcher so that only requests for the filled questions fail with 500
        // while everything else still works.
        server.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if ("ujians/filled" in request.path!!) MockResponse().setResponseCode(500) else stub.dispatch(request)
        }
        restartApp()
        waitForText("Ujian gagal dimuat")
        // Restoring the dispatcher before the retry lets the second load succeed.
        server.server.dispatcher = stub
        click("Coba Lagi")
        waitForText("Berikutnya")
        click("A")
        waitFor { server.state.answersOf("U-001").size == 1 }
    }
}
