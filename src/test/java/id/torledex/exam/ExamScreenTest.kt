/*
 * Drives the exam screen: navigation and the countdown, answering every question type, submitting
 * by hand and by timer, logging out from the exam, and the realtime and internet indicators.
 * Answers are checked in three places: what the server stores, what the repository keeps for the
 * session, and what the screen marks selected after a restart. The stored helper and waitFor poll
 * the server's state, because answers are sent in the background.
 */
package id.torledex.exam

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import id.torledex.exam.ui.exam.AnswerCodec
import id.torledex.exam.ui.exam.AnswerCodec.AgreeDisagreeAnswerValue
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(AndroidJUnit4::class)
class ExamScreenTest : AppTestSupport() {
    /**
     * The server's stored answer for U-001 as JSON text, or null until one arrives.
     */
    private fun stored(jawabanId: String) = server.state.answersOf("U-001")[jawabanId]?.toString()

    private fun sessionId() = runBlocking { app.container.repository.session.first()!!.examSessionId }

    /**
     * Reads the first value the repository emits for the session's answers, keyed by question id.
     */
    private fun localAnswers(sessionId: String = sessionId()) = runBlocking { app.container.repository.observeAnswers(sessionId).first() }

    /**
     * Waits until a node with this label is also marked selected.
     */
    private fun waitForSelected(label: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(label) and isSelected()).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The index picks among nodes with the same text, such as one option label per statement.
     */
    private fun clickNth(text: String, index: Int) = compose.onAllNodesWithText(text)[index].scrolledTo().performClick()

    @Test
    fun loadsTheQuestionsMovesBetweenThemAndCountsDown() {
        startExam("Pengetahuan Umum", token = "UJIAN7")
        waitForText("Ani Lestari")
        waitForText("Soal 1")
        // The exam starts at an hour and a half.
        waitForText("01:30:00")
        // Five and a half seconds pass, so the display drops by five whole seconds.
        advanceTime(Duration.ofMillis(5_500))
        waitForText("01:29:55")
        click("Berikutnya")
        waitForText("Soal 2")
        click("Sebelumnya")
        waitForText("Soal 1")
        // The numbered buttons jump straight to a question.
        click("10")
        waitForText("Soal 10")
    }

    @Test
    fun everyQuestionTypeIsAnsweredOnTheScreenReachesTheServerAndComesBackOnReopening() {
        startExam("Pengetahuan Umum", token = "UJIAN7")
        click("B") // 1 multiple choice
        click("Berikutnya")
        type("Jawaban", "untuk membuat makanan") // 2 essay
        click("Berikutnya")
        click("A") // 3 listening
        click("Berikutnya")
        click("A") // 4 complex choice; each second pick waits so that it reaches the server last
        waitFor { stored("10104") != null }
        click("C")
        click("Berikutnya")
        clickNth("C", 1) // 5 matching: the first statement takes target C
        click("Berikutnya")
        type("Jawaban singkat", "56") // 6 short answer
        click("Berikutnya")
        clickNth("Turun", 0) // 7 ordering
        click("Berikutnya")
        clickNth("Benar", 0) // 8 true/false per statement
        clickNth("Salah", 1)
        click("Berikutnya")
        clickNth("Setuju", 0) // 9 agree/disagree with argument
        waitFor { stored("10109") != null }
        compose.onAllNodes(hasText("Argumen") and hasSetTextAction())[0].performTextInput("Menjaga kebersihan")

        // The server keeps each type under its own field: ids for choices, text for the essay and
        // short answer, source-target pairs, an ordered list, 1 and 0 per statement, and val with
        // argument per agreement.
        val expected = mapOf(
            "10101" to """{"jawab":"1012"}""",
            "10102" to """{"essy":"untuk membuat makanan"}""",
            "10103" to """{"jawab":"1031"}""",
            "10104" to """{"jawab_complex":["1041","1043"]}""",
            "10105" to """{"menjodohkan":[["1051","1054"],["1052","1055"],["1053","1056"]]}""",
            "10106" to """{"isian":"56"}""",
            "10107" to """{"mengurutkan":["1072","1073","1071"]}""",
            "10108" to """{"benar_salah":{"1081":1,"1082":0}}""",
            "10109" to """{"setuju_tidak":{"1091":{"argument":"Menjaga kebersihan","val":1},"1092":{"argument":"","val":0}}}""",
        )
        // The whole map must match, so a missing or extra answer keeps the wait going until it
        // times out.
        waitFor { server.state.answersOf("U-001").mapValues { it.value.toString() } == expected }

        restartApp() // the exam at status 3 reopens and takes its answers from the server
        waitForText("Soal 1")
        waitForSelected("B")
        click("3")
        waitForText("Soal 3")
        waitForSelected("A") // listening
        // The repository's copy for the same session must hold the same answers after the reopen.
        val local = localAnswers()
        assertEquals("1012", AnswerCodec.choiceValue(local["10101"]))
        assertEquals("untuk membuat makanan", AnswerCodec.essayValue(local["10102"]))
        assertEquals(setOf("1041", "1043"), AnswerCodec.complexChoiceValues(local["10104"]))
        assertEquals(mapOf("1051" to "1054", "1052" to "1055", "1053" to "1056"), AnswerCodec.matchingValues(local["10105"]))
        assertEquals("56", AnswerCodec.shortAnswerValue(local["10106"]))
        assertEquals(listOf("1072", "1073", "1071"), AnswerCodec.orderingValues(local["10107"]))
        assertEquals(mapOf("1081" to true, "1082" to false), AnswerCodec.trueFalseValues(local["10108"]))
        assertEquals(
            mapOf("1091" to AgreeDisagreeAnswerValue("setuju", "Menjaga kebersihan"), "1092" to AgreeDisagreeAnswerValue("tidak")),
            AnswerCodec.agreeDisagreeValues(local["10109"]),
        )
    }

    @Test
    fun submittingAfterConfirmationShowsCompletionAndTheResultOnHome() {
        startExam()
        click("A") // 12 : 4 = 3, one of two right
        waitFor { stored("10201") != null }
        click("Selesai")
        waitForText("Selesaikan Ujian?")
        click("Ya")
        waitForText("Ujian berhasil diselesaikan")
        click("Kembali ke Beranda")
        waitForText("Hasil Ujian")
        // The result card shows the score 50.
        waitForText("50")
    }

    @Test
    fun theTimerReachingZeroSubmitsByItself() {
        startExam()
        // Only the app's clock moves (the stub would end the exam itself); under Robolectric each
        // one-second tick runs a frame late, so an hour of ticks takes about a minute more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(65))
        waitForText("Ujian berhasil diselesaikan")
    }

    @Test
    fun logoutFromTheExamReportsLogOutClearsTheAnswersAndShowsLogin() {
        startExam()
        click("A")
        // The session id is read before logout, because the session is cleared afterwards.
        val sessionId = sessionId()
        click("Keluar")
        waitForText("Keluar dari Ujian?")
        click("Ya")
        waitForText("Nomor Ujian")
        // LOG_OUT is the last activity the server recorded for the user.
        assertEquals("LOG_OUT", server.state.activitiesOf("U-001").last())
        // No answers remain under the old session.
        assertEquals(emptyMap<String, String>(), localAnswers(sessionId))
    }

    @Test
    fun showsRealtimeAndInternetStateAndSendsAnswersOnTheSocket() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Marks the active network as having internet and as validated before the exam starts, so
        // the Online indicator has something to report.
        val validated = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, validated)
        startExam()
        waitForText("Realtime: Terhubung")
        waitForText("Online")
        click("A")
        // The answer also goes out over the realtime socket, in a payload that names question
        // 10201.
        waitFor {
            server.state.realtimePayloads().any {
                it.jsonObject["questionId"]?.jsonPrimitive?.content == "10201"
            }
        }
    }
}
