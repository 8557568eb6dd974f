/*
 * Logs in and restarts the app, expecting the schedule screen with the participant's name. It then
 * logs the token out on the server directly, so the next restart must show the login form and hold
 * no stored session.
 */
package id.torledex.exam

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RestartTest : AppTestSupport() {
    @Test
    fun restartRestoresTheSessionUntilTheServerDropsIt() {
        login()
        restartApp()
        waitForText("Jadwal Ujian")
        waitForText("Ani Lestari")

        callServer("POST", "api/mobile/logout", token = sessionToken())
        restartApp()
        waitForText("Nomor Ujian")
        assertNull(runBlocking { app.container.repository.session.first() })
    }
}
