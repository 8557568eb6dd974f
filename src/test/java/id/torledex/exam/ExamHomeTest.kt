/*
 * Drives the home screen after login: the schedule list with its results, the token dialog,
 * reopening a running exam, and logout. One test acts as another client through callServer under
 * the app's own session, so the app only sees the change after a refresh.
 */
package id.torledex.exam

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ExamHomeTest : AppTestSupport() {
    /** Taps "Pilih" on the schedule at [index] (Pengetahuan Umum 0, Matematika 1). */
    private fun choose(index: Int) = compose.onAllNodesWithText("Pilih")[index].performScrollTo().performClick()

    @Test
    fun listsSchedulesAndResultsAndRefreshes() {
        login()
        waitForText("Pengetahuan Umum")
        waitForText("Matematika")
        waitForText("Belum ada hasil ujian.")
        // Matematika is sat and finished outside the app, under its session.
        val token = sessionToken()
        // Starts schedule 12 with an empty token, starts its time and finishes it, all on the
        // server.
        callServer("POST", "api/mobile/ujians/start", """{"jadwal_id":"12","token":""}""", token)
        callServer("POST", "api/mobile/ujians/start/time", token = token)
        callServer("GET", "api/mobile/ujian/selesai", token = token)

        click("Muat Ulang")
        waitForText("0") // its score
        compose.onNodeWithText("Belum ada hasil ujian.").assertDoesNotExist()
        // A finished schedule no longer offers Pilih, which leaves one.
        assertEquals(1, compose.onAllNodesWithText("Pilih").fetchSemanticsNodes().size)
    }

    @Test
    fun scheduleWithTokenIsChosenOnlyWithTheRightToken() {
        login()
        waitForText("Pengetahuan Umum")
        choose(0)
        waitForText("Masukkan token ujian dari pengawas.")
        // Confirming with the field empty gives a required-field message.
        click("Ya")
        waitForText("Token ujian wajib diisi")
        compose.onNode(hasSetTextAction()).performTextInput("SALAH")
        click("Ya")
        waitForText("Token ujian salah")
        // The wrong-token error shows inside the dialog, which stays open.
        compose.onNode(hasText("Token ujian salah") and hasAnyAncestor(isDialog())).assertExists()
        // The token typed in lower case is accepted.
        compose.onNode(hasSetTextAction()).performTextReplacement("ujian7")
        click("Ya")
        waitForText("Mulai Ujian")
        compose.onNodeWithText("Token Ujian").assertDoesNotExist()
    }

    @Test
    fun scheduleWithoutTokenStartsAndTheRunningExamReopensAfterRestart() {
        login()
        waitForText("Matematika")
        choose(1)
        waitForText("Mulai Ujian")
        click("Mulai Ujian")
        waitForText("Soal 1")
        // After a restart the app goes straight back to the running exam.
        restartApp()
        waitForText("Soal 1")
    }

    @Test
    fun logoutFromHomeReturnsToLogin() {
        login()
        click("Keluar")
        waitForText("Nomor Ujian")
        // Logout ends the session both on the server and in the app's stored session.
        assertFalse(server.state.isLoggedIn("U-001"))
        assertNull(runBlocking { app.container.repository.session.first() })
    }
}
