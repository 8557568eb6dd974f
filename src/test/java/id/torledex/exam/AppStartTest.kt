package id.torledex.exam

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppStartTest : AppTestSupport() {
    @Test
    fun connectsLogsInAndShowsHome() {
        login()
        waitForText("Pengetahuan Umum")
        waitForText("Matematika")
    }
}
