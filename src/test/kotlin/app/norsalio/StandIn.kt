package app.norsalio

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.norsalio.stubs.StubServer
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** The stand-in server (stubs/) for every test in this JVM, on a copy of stubs/data; its first account is the admin. */
object StandIn {
    val server: StubServer = StubServer(Files.createTempDirectory("standin").toFile().also {
        File("stubs/data").copyRecursively(it)
    }).also {
        it.start()
        System.setProperty("norsalio.server.url", it.url)
        System.setProperty("norsalio.arxiv.url", it.url)
    }
    val admin: AuthResponse = signUp("Admin Person")
    private var users = 0

    /** A new account made through the app's Api; its e-mail is unique, its password "secret123". */
    fun signUp(name: String = "Test Person", invite: String = ""): AuthResponse = runBlocking {
        Api(ServerConfig()).signUp(SignupBody(email(), "secret123", name, invite, "test"))
    }

    fun email() = "user${++users}.${System.nanoTime()}@example.org"

    fun api(auth: AuthResponse) = Api(ServerConfig(token = auth.token, email = auth.user.email ?: ""))

    /** A new account stored as the app's session, as after signing in. */
    fun signedIn(name: String = "Test Person"): AuthResponse = signUp(name).also {
        runBlocking { Settings(ApplicationProvider.getApplicationContext<Context>()).signIn(it.token, it.user.email!!) }
    }
}

/**
 * A fresh install for the next launch: Robolectric gives each test a new Application, but lifecycle's
 * AndroidViewModelFactory keeps the first one it saw (view models would use an earlier test's files), and the
 * settings DataStore is one per process (an earlier test's session and preferences would stay).
 */
fun freshInstall() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    runBlocking { Settings(ApplicationProvider.getApplicationContext<Context>()).save(ServerConfig()) }
}

fun ActivityScenario<MainActivity>.vm(): MainViewModel {
    var vm: MainViewModel? = null
    onActivity { vm = ViewModelProvider(it)[MainViewModel::class.java] }
    return vm!!
}

/** Waits, running the main looper, until [done]. */
fun ComposeTestRule.waitFor(timeout: Long = 20_000, done: () -> Boolean) =
    waitUntil(timeout) { shadowOf(Looper.getMainLooper()).idle(); done() }

/** Waits until [text] shows. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeout: Long = 20_000) =
    waitFor(timeout) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
