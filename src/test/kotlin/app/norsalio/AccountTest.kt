/*
 * Exercises the account flows end to end through MainActivity under Robolectric: which screen a
 * start shows, the periodic digest sync, sign-in, account creation in each signup mode, password
 * reset, sign-out and a 401 forcing sign-out. Each test drives the Compose UI through the empty
 * rule, uses StandIn to create accounts, tokens and server state, and reads back what the app
 * persisted with stored(). Most tests begin with freshInstall() so no earlier session or
 * preference carries over. welcome() must come before any form step, because the sign-in fields
 * only appear after the load button is tapped.
 */
package app.norsalio

import android.content.Context
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.NetworkType
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * An empty rule, since each test launches its own activity with ActivityScenario; the rule
     * only finds and waits for that activity's nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()

    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Reads Settings synchronously from the test thread, mostly after a scenario has closed, to
     * check what the app saved.
     */
    private fun stored() = runBlocking { Settings(context).get() }

    /**
     * Matches only nodes with the Button role, so a tab carrying the same text, such as "Create
     * account", is not picked up.
     */
    private fun button(text: String) = hasText(text) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)

    /** Waits until the snackbar's [message] shows, then until it goes (it covers the form's button here). */
    private fun message(message: String) {
        rule.waitForText(message)
        rule.waitFor { rule.onAllNodesWithText(message).fetchSemanticsNodes().isEmpty() }
    }

    /** The welcome screen with the sign-in options loaded. */
    private fun welcome() = ActivityScenario.launch(MainActivity::class.java).also {
        rule.waitForText("Load sign-in options…")
        rule.onNodeWithText("Load sign-in options…").performClick()
        // "Privacy" appears only once the options have loaded, so waiting for it marks the load as
        // finished.
        rule.waitForText("Privacy")
    }

    @Test
    fun freshInstallShowsWelcome_storedSessionShowsDigest() {
        freshInstall()
        // Reading StandIn.server forces its initialisation before the first launch.
        StandIn.server
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("Load sign-in options…")
        }
        // With a stored session, the same launch skips the welcome screen and lands on the digest,
        // which "Play all" marks.
        StandIn.signedIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("Play all")
            rule.onNodeWithText("Briefing").assertExists()
        }
    }

    @Test
    fun startSchedulesDigestSyncOnce() {
        val app = ApplicationProvider.getApplicationContext<App>()
        val work = WorkManager.getInstance(app)
        // The app's start has already enqueued the unique work; single() fails if it is missing or
        // enqueued twice.
        val sync = work.getWorkInfosForUniqueWork("digest-sync").get().single()
        assertEquals(TimeUnit.HOURS.toMillis(4), sync.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(NetworkType.CONNECTED, sync.constraints.requiredNetworkType)
        // Running onCreate again must leave the same work id, which shows the existing periodic
        // work was kept rather than replaced by a new request.
        app.onCreate()
        assertEquals(listOf(sync.id), work.getWorkInfosForUniqueWork("digest-sync").get().map { it.id })
    }

    @Test
    fun signIn_blankFieldKeepsButtonOff_wrongPasswordShowsDetail() {
        freshInstall()
        val user = StandIn.signUp("Sign In Person")
        welcome().use {
            rule.onNodeWithText("Email").performTextInput(user.user.email!!)
            // Sign in stays disabled until both fields have text; an email alone is not enough.
            rule.onNode(button("Sign in")).assertIsNotEnabled()
            rule.onNodeWithText("Password").performTextInput("wrong-one")
            // performScrollTo brings the button into view before the click. The wrong password
            // makes the server's detail appear in a snackbar.
            rule.onNode(button("Sign in")).assertIsEnabled().performScrollTo().performClick()
            message("Wrong e-mail or password")
            rule.onNodeWithText("Password").performTextReplacement("secret123")
            rule.onNode(button("Sign in")).performScrollTo().performClick()
            rule.waitForText("Play all")
            // it.vm() is the activity's view model, and its signed-in user must be the one StandIn
            // created.
            assertEquals(user.user.id, it.vm().me.value?.id)
        }
        // After the scenario closes, Settings still holds the email and a set session.
        assertEquals(user.user.email, stored().email)
        assertTrue(stored().isSet)
    }

    /** Fills the create-account tab and submits it. */
    private fun createAccount(name: String, email: String, invite: String? = null) {
        rule.onNodeWithText("Your name").performTextInput(name)
        rule.onNodeWithText("Email").performTextInput(email)
        rule.onNodeWithText("Password").performTextInput("secret123")
        // Passing a null invite asserts that the invite field is hidden, which is what the open
        // mode expects.
        if (invite != null) rule.onNodeWithText("Invite code").performTextInput(invite)
        else rule.onNodeWithText("Invite code").assertDoesNotExist()
        rule.onNode(button("Create account")).performScrollTo().performClick()
    }

    @Test
    fun createAccountInEachSignupMode() {
        freshInstall()
        // An invite made by the admin, consumed later in the invite-mode step.
        val code = runBlocking { StandIn.api(StandIn.admin).createInvite("for a test") }
        // The finally block restores open signups so a failure here does not leave later tests
        // facing a closed server.
        try {
            StandIn.server.signup = "closed"
            welcome().use {
                rule.onNodeWithText("Create account").performClick()
                rule.waitForText("This server isn't taking new accounts.")
                // Closed mode shows only the notice, with no form fields.
                rule.onNodeWithText("Email").assertDoesNotExist()
            }
            StandIn.server.signup = "invite"
            val invited = StandIn.email()
            welcome().use {
                rule.onNodeWithText("Create account").performClick()
                // A bad code is refused while the form stays filled, so only the invite is
                // replaced before resubmitting.
                createAccount("Invited Person", invited, "0000-WRONG")
                message("That invite code is not valid or was already used")
                rule.onNodeWithText("Invite code").performTextReplacement(code)
                rule.onNode(button("Create account")).performScrollTo().performClick()
                rule.waitForText("Play all")
            }
            assertEquals(invited, stored().email)
            // The successful signup consumed the code, so using it again is refused with a 403.
            assertEquals(403, assertThrows(ApiException::class.java) { StandIn.signUp(invite = code) }.code)
            StandIn.server.signup = "open"
            // freshInstall clears the invite-mode session so that welcome() shows the sign-in
            // options again.
            freshInstall()
            val open = StandIn.email()
            welcome().use {
                rule.onNodeWithText("Create account").performClick()
                createAccount("Open Person", open)
                rule.waitForText("Play all")
                // The name typed in the form reaches the server-side profile.
                assertEquals("Open Person", it.vm().me.value?.profile?.name)
            }
            assertEquals(open, stored().email)
        } finally {
            StandIn.server.signup = "open"
        }
    }

    @Test
    fun forgotPassword_codeResetsAndSignsIn() {
        freshInstall()
        val email = StandIn.signUp().user.email!!
        welcome().use {
            // The email is typed before "Forgot password?" is tapped, and the reset prompt echoes
            // that address.
            rule.onNodeWithText("Email").performTextInput(email)
            rule.onNodeWithText("Forgot password?").performScrollTo().performClick()
            rule.onNodeWithText("Send code").performClick()
            rule.waitForText("Enter the code sent to $email and a new password.")
            // A made-up code comes first to bring up the error; the code StandIn.server recorded
            // for this email follows.
            rule.onNodeWithText("Code").performTextInput("000000")
            rule.onNodeWithText("New password").performTextInput("newpass1")
            rule.onNodeWithText("Reset password").performClick()
            rule.waitForText("That reset code is not valid")
            rule.onNodeWithText("Code").performTextReplacement(StandIn.server.resetCode(email)!!)
            rule.onNodeWithText("Reset password").performClick()
            rule.waitForText("Play all")
        }
        assertEquals(email, stored().email)
        // Logging in outside the app with the new password proves the server took the reset; a
        // refusal would throw and fail the test.
        runBlocking { Api(ServerConfig()).logIn(LoginBody(email, "newpass1", "test")) }
    }

    @Test
    fun signOutKeepsPreferences_privacyOpensServerPage() {
        freshInstall()
        val auth = StandIn.signedIn()
        // These preferences are set before launch to check that sign-out clears only the session.
        runBlocking { Settings(context).run { save(get().copy(answerLater = true, audioDays = 3)) } }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("Play all")
            rule.onNodeWithContentDescription("Settings").performClick()
            rule.onNodeWithText("Sign out").performScrollTo().performClick()
            rule.waitForText("Load sign-in options…")
            // Token and email are emptied, while answerLater and audioDays survive the sign-out.
            with(stored()) { assertEquals(listOf("", "", true, 3), listOf(token, email, answerLater, audioDays)) }
            // The server ended the session too.
            assertTrue(assertThrows(ApiException::class.java) { runBlocking { StandIn.api(auth).me() } }.signedOut)
            rule.onNodeWithText("Load sign-in options…").performClick()
            rule.waitForText("Privacy")
            rule.onNodeWithText("Privacy").performScrollTo().performClick()
            // Robolectric records the started intent instead of opening a browser; its data is the
            // server URL with "privacy" appended.
            it.onActivity { a -> assertEquals("${StandIn.server.url}privacy", shadowOf(a).nextStartedActivity.dataString) }
        }
    }

    @Test
    fun unauthorizedCallSignsOut() {
        freshInstall()
        val auth = StandIn.signedIn()
        // The stored token is no longer valid: the start's first call gets a 401.
        runBlocking { StandIn.api(auth).logOut() }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("Load sign-in options…")
            // The sign-out notice appears after the welcome screen is back.
            rule.waitForText("Please sign in")
        }
        // The rejected token is also cleared from Settings.
        assertFalse(stored().isSet)
    }
}
