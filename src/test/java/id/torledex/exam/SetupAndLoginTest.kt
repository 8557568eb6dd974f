/*
 * Drives the setup and login screens through Compose against the test server. A server check must
 * pass before any base URL is stored. Manual and QR logins must show each refusal the server gives
 * as text, and a good login opens the schedule screen with the participant's name. callServer
 * changes server state without the app, so the app's next request meets the changed state.
 */
package id.torledex.exam

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SetupAndLoginTest : AppTestSupport() {
    private fun savedBaseUrl() = runBlocking { app.container.repository.serverConfig.first()?.baseUrl }

    /**
     * performTextReplacement overwrites the field's whole text, so a later attempt does not build
     * on the earlier input; hasSetTextAction limits the match to the editable node carrying that
     * label.
     */
    private fun replace(label: String, value: String) =
        compose.onNode(hasText(label) and hasSetTextAction()).scrolledTo().performTextReplacement(value)

    @Test
    fun connectsOnlyToTheExamServerAndChangesServerFromLogin() {
        launchApp()
        waitForText("Cek & Simpan")
        // A URL under a path the server doesn't serve fails the check, so nothing is saved.
        type("Base URL", server.baseUrl + "bukan-server/")
        click("Cek & Simpan")
        waitForText("Server belum terhubung")
        assertNull(savedBaseUrl())

        replace("Base URL", server.baseUrl)
        click("Cek & Simpan")
        waitForText("Nomor Ujian")
        assertEquals(server.baseUrl, savedBaseUrl())

        // Changing server from the login screen goes back to setup and forgets the saved URL.
        click("Ganti Server")
        waitForText("Cek & Simpan")
        assertNull(savedBaseUrl())
    }

    @Test
    fun manualLoginShowsTheServersRefusalsThenOpensHome() {
        connect()
        type("Nomor Ujian", "U-001")
        click("Masuk")
        // A blank password sends nothing: no refusal comes back.
        Thread.sleep(1_000)
        // Waiting for idle after the one-second pause lets any refusal appear before its absence
        // is asserted.
        compose.waitForIdle()
        compose.onNode(hasText("Tidak dapat masuk")).assertDoesNotExist()

        fun attempt(noUjian: String, password: String, message: String) {
            replace("Nomor Ujian", noUjian)
            replace("Password", password)
            click("Masuk")
            waitForText(message)
        }
        attempt("U-001", "salah", "No ujian atau password salah")
        attempt("U-003", "citra123", "Akun ditangguhkan proktor karena pelanggaran tata tertib")
        // Logging U-002 in directly first turns the app's own login for that account into the
        // already-logged-in case.
        callServer("POST", "api/mobile/logedin", """{"no_ujian":"U-002","password":"budi123"}""")
        attempt("U-002", "budi123", "User sudah login, minta proktor untuk mereset")

        attempt("U-001", "ani123", "Jadwal Ujian")
        waitForText("Ani Lestari")
        assertTrue(server.state.isLoggedIn("U-001"))
    }

    @Test
    fun qrLoginRefusesABadPayloadThenOpensHome() {
        connect()
        // A space-separated code is refused without logging in; the JSON form with fields n and q
        // below is accepted.
        type("Kode QR", "U-001 qr-ani-7f3a")
        click("Masuk dengan QR")
        waitForText("QR login tidak valid", substring = true)
        assertFalse(server.state.isLoggedIn("U-001"))

        replace("Kode QR", """{"n":"U-001","q":"qr-ani-7f3a"}""")
        click("Masuk dengan QR")
        waitForText("Jadwal Ujian")
        waitForText("Ani Lestari")
    }
}
