/*
 * The app's start on this machine, a STAND-IN for the Android host: there is no device or emulator
 * here, so Robolectric plays Android. It starts the stand-in server (StubServer) on a copy of a data
 * folder, points the app at it, launches MainActivity, waits for the first screen, prints its visible
 * texts and saves a PNG of it. With -Dstart.email (and -Dstart.name, -Dstart.password) it then creates
 * that account through the welcome screen, as a person would, and shows the digest the same way.
 * Android binds the app's PlaybackService for the player; Robolectric binds nothing, so bindPlaybackService does.
 * Run: mvn -B -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.data=DIR]
 */
package app.norsalio.stubs

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.norsalio.MainActivity
import app.norsalio.PlaybackService
import java.io.File
import java.nio.file.Files
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class Launch {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val data = Files.createTempDirectory("start").toFile()
        File(System.getProperty("start.data") ?: "stubs/data").copyRecursively(data)
        val server = StubServer(data).apply { start() }
        System.setProperty("norsalio.server.url", server.url)
        System.setProperty("norsalio.arxiv.url", server.url)
        println("Stand-in server at ${server.url} on ${data.path}")
        val service = bindPlaybackService()
        try {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                rule.waitUntil(20_000) { texts().isNotEmpty() }
                show(scenario, "start")
                val email = System.getProperty("start.email") ?: return
                rule.onNodeWithText("Load sign-in options…").performClick()
                rule.waitUntil(20_000) { has("Create account") }
                rule.onAllNodesWithText("Create account").onLast().performClick()
                rule.onNodeWithText("Your name").performTextInput(System.getProperty("start.name") ?: "Ada Lovelace")
                rule.onNodeWithText("Email").performTextInput(email)
                rule.onNodeWithText("Password").performTextInput(System.getProperty("start.password") ?: "secret123")
                rule.onAllNodesWithText("Create account").onLast().performScrollTo().performClick()
                rule.waitUntil(60_000) { has("Play all") }
                show(scenario, "digest")
            }
        } finally {
            service.destroy()
            server.stop()
        }
    }

    private fun has(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun texts(): List<String> =
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }

    /** Prints the screen's texts and saves it as target/<name>.png. */
    private fun show(scenario: ActivityScenario<MainActivity>, name: String) {
        rule.waitForIdle()
        println("== Screen \"$name\":")
        texts().forEach { println("  $it") }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target/$name.png").apply { parentFile.mkdirs() }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("  (saved ${file.path})")
        }
    }
}

/**
 * As Android does when media3 binds the PlaybackService (its MediaSessionService intent): the service is
 * created and answers the bind. Returns the service, to destroy when done.
 */
fun bindPlaybackService(): ServiceController<PlaybackService> {
    val app = ApplicationProvider.getApplicationContext<Application>()
    val service = Robolectric.buildService(PlaybackService::class.java).create()
    val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app, PlaybackService::class.java.name)
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        intent, ComponentName(app, PlaybackService::class.java), service.get().onBind(intent),
    )
    return service
}
