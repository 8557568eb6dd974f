/*
 * Runs the app against a local test server and saves a screenshot. The server starts first so its
 * URL can be printed. The activity is then launched and waited on until the text Cek & Simpan
 * appears. Finally the window is drawn into a bitmap and written as a PNG before the server stops.
 */
package id.torledex.exam

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import stubs.ExamServer

/**
 * Not a test: the README's start command. Starts the stub server on loopback, starts the app from
 * MainActivity under Robolectric and writes a PNG of the screen it opens on.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // The stub.port system property picks a fixed port; when it is unset, 0 is passed on.
        val server = ExamServer().apply { start(System.getProperty("stub.port", "0").toInt()) }
        println("Stub exam server: ${server.baseUrl}")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(15_000) { compose.onAllNodesWithText("Cek & Simpan").fetchSemanticsNodes().isNotEmpty() }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // The bitmap matches the decor view's size, and drawing the view into it captures
                // what the window renders; PNG is lossless, so the quality of 100 is ignored.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val file = File(System.getProperty("screenshot", "target/app-start.png"))
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screen written to ${file.absolutePath}")
            }
        }
        server.shutdown()
    }
}
