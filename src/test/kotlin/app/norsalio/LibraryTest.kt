/*
 * Runs end-to-end tests of the saved-papers library, its column sorting and the settings screen by
 * driving MainActivity with the Compose test rule under Robolectric. Each test seeds state before
 * launch, either on the server through StandIn.api or directly in PaperLibrary and Settings. It
 * then works the screens through the small text and content-description helpers and checks the UI,
 * the server's copy and files on disk. The offline helper relaunches the activity with the server
 * property redirected, which shows what the app serves from its local cache.
 */
package app.norsalio

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    /**
     * An empty rule launches nothing itself; each test starts MainActivity with ActivityScenario
     * and the rule finds whatever Compose content is shown.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Row titles double as search targets. Only this one holds both "dwarf" and "tidal", so the
     * search "DWARF tidal" below keeps it and hides the other two, which hold only "dwarf",
     * however the query is cased.
     */
    private val first = "A tidal disruption event in a dwarf galaxy with a 10^5 solar-mass black hole"
    private val water = "Water ice absorption in the atmosphere of a cold brown dwarf with JWST"
    private val stream = "A cold stream of metal-poor stars behind the Sagittarius dwarf"

    // Each test starts and ends as a fresh install.
    @Before @After fun fresh() = freshInstall()

    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    // Taps low on a scrolled screen miss under Robolectric: these use the click action.
    private fun scrollClick(text: String) = rule.onNodeWithText(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
    private fun tap(description: String) = rule.onNodeWithContentDescription(description).performClick()
    /**
     * Polls until no node carries the text, so it also passes once a row has animated or filtered
     * away.
     */
    private fun gone(text: String) = rule.waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** Top to bottom as shown. */
    private fun order(vararg titles: String) {
        // Takes each title's top edge in root coordinates; equal tops still count as sorted.
        val tops = titles.map { rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        assertEquals(tops.sorted(), tops)
    }

    /** Runs the app with the server unreachable. */
    private fun offline(block: () -> Unit) {
        // The app reads this property as its server base URL, so every request in the block fails.
        // The finally block restores StandIn.server.url even if the block throws, so later
        // launches reach the server again.
        System.setProperty("norsalio.server.url", "http://127.0.0.1:9/")
        try {
            ActivityScenario.launch(MainActivity::class.java).use { block() }
        } finally {
            System.setProperty("norsalio.server.url", StandIn.server.url)
        }
    }

    @Test
    fun library_savedFromPaper_searchPreviewNotesPdfRemove_cachedOffline() {
        // Wide enough for the table layout with an author column, which the narrow screen of the
        // sort test lacks.
        RuntimeEnvironment.setQualifiers("w800dp-h600dp")
        val me = StandIn.signedIn()
        val api = StandIn.api(me)
        // Two papers saved on the server before launch; the first title is added through the UI
        // below, so the library ends with three.
        runBlocking { listOf("2612.05160", "2612.04117").forEach { api.saveToLibrary(it) } }
        // The path where the library keeps a downloaded PDF, per user and arXiv id; the test
        // checks that it appears after "PDF" and disappears after "Remove".
        val pdf = File(context.filesDir, "library/${me.user.id}/2612.04117.pdf")
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText(first)
            click(first)
            rule.waitForText("Save to library")
            click("Save to library")
            rule.waitForText("Remove from library")
            tap("Back")
            tap("Library")
            rule.waitForText(first)
            rule.onNodeWithText("Mei Lin Zhao").assertExists() // the wide table's first author column

            rule.onNodeWithText("Search the library").performTextInput("DWARF tidal")
            gone(water)
            gone(stream)
            rule.onNodeWithText(first).assertExists()
            rule.onNodeWithText("Search the library").performTextReplacement("zzz")
            rule.waitForText("Nothing matches “zzz”.")
            rule.onNodeWithText("Search the library").performTextReplacement("")
            rule.waitForText(stream)

            rule.onNodeWithText(stream).performTouchInput { longClick() }
            rule.onNodeWithText("Notes").performTextInput("read twice")
            click("Save notes")
            // Notes must reach the server's library entry, not just the screen, before the test
            // goes on.
            rule.waitFor { runBlocking { api.library() }.any { it.arxivId == "2612.04117" && it.notes == "read twice" } }
            click("PDF")
            rule.waitFor { pdf.exists() }
            tap("Back")
            // Exactly one row shows the on-phone PDF mark, the paper just downloaded.
            rule.waitFor { rule.onAllNodesWithContentDescription("PDF on the phone").fetchSemanticsNodes().size == 1 }

            rule.onNodeWithText(stream).performTouchInput { longClick() }
            click("Remove")
            gone(stream)
            assertFalse(pdf.exists())
            // Removal also deletes the server entry, after the local file is already gone.
            rule.waitFor { runBlocking { api.library() }.none { it.arxivId == "2612.04117" } }

            click(water)
            // Tapping a row opens that paper, whose arXiv id then appears on screen.
            rule.waitForText("2612.05160")
        }
        // With the server unreachable, the library list still shows the two remaining papers from
        // the local cache.
        offline {
            tap("Library")
            rule.waitForText(first)
            rule.onNodeWithText(water).assertExists()
        }
    }

    @Test
    fun library_sortsByEachColumnAndBack_denseRowsOnNarrowScreens() {
        val me = StandIn.signedIn()
        // Writes the library straight to local storage for the user, so the offline run needs no
        // server.
        PaperLibrary(context).apply {
            user = me.user.id
            save(listOf(
                LibraryEntry("1", "2026-12-10", "alpha", listOf("Bob Adams"), published = "2026-12-01", notes = "my note"),
                LibraryEntry("2", "2026-12-09", "Beta", listOf("Zed Young"), published = "2026-12-03"),
                LibraryEntry("3", "2026-12-11", "gamma", listOf("Ann de la Cruz"), published = "2026-12-02"),
            ), me.user.id)
        }
        offline {
            tap("Library")
            rule.waitForText("alpha")
            // The narrow dense row folds the first author and the posted date into one line.
            rule.onNodeWithText("Bob Adams · 2026-12-01").assertExists()
            rule.onNodeWithText("my note").assertExists()
            // Default order, newest saved first: gamma (12-11), alpha (12-10), Beta (12-09).
            order("gamma", "alpha", "Beta")
            click("Date saved")
            order("Beta", "alpha", "gamma")
            click("Title")
            // Title sorting ignores case: "Beta" falls between "alpha" and "gamma". A second click
            // reverses the order.
            order("alpha", "Beta", "gamma")
            click("Title")
            order("gamma", "Beta", "alpha")
            click("First author")
            // Not by given name: Bob Adams sorts before Ann de la Cruz, who sorts before Zed
            // Young.
            order("alpha", "gamma", "Beta")
            click("Date posted")
            // Date posted sorts newest first: Beta 12-03, gamma 12-02, alpha 12-01.
            order("Beta", "gamma", "alpha")
        }
    }

    @Test
    fun settings_savedAndUsed_storageClear_following_signOutToAnotherLibrary() {
        val me = StandIn.signedIn()
        val settings = Settings(context)
        runBlocking {
            // Saved before launch so the switch, the audio days and the PDF limit below each have
            // to change from a known value.
            settings.save(settings.get().copy(answerLater = false, audioDays = 14, autoPdfs = 0))
            StandIn.api(me).saveToLibrary("2612.05160")
        }
        val other = StandIn.signUp("Other Person")
        // Polls the stored settings until the check holds, since the screen saves them
        // asynchronously.
        fun saved(check: (ServerConfig) -> Boolean) = rule.waitFor { check(runBlocking { settings.get() }) }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText(first)
            tap("Settings")
            rule.waitForText("2 days cached, 2 with audio", substring = true)
            // Assumes a single toggleable node on the settings screen, the answer-later switch; a
            // second one would make onNode fail.
            rule.onNode(isToggleable()).performClick()
            saved { it.answerLater }
            click("3 days")
            saved { it.audioDays == 3 }
            click("no limit")
            // All three changes persist together; a later save does not undo an earlier one.
            saved { it.autoPdfs == Int.MAX_VALUE && it.answerLater && it.audioDays == 3 }

            tap("Back")
            click(first)
            rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Your question"))
            rule.onNodeWithText("Your question").performTextInput("How massive?")
            click("Send")
            // With answer-later now on, the question is queued rather than answered.
            rule.waitForText("Question queued; the answer will appear here later")
            tap("Back")

            tap("Settings")
            rule.waitForText("Storage")
            scrollClick("Clear")
            // Confirms in the dialog; the ancestor check tells its "Clear" apart from the settings
            // button of the same name.
            rule.onNode(hasText("Clear") and hasAnyAncestor(isDialog())).performClick()
            rule.waitForText("0 days cached, 0 with audio · 0.0 MB")
            scrollClick("People you follow")
            rule.waitForText("Digests show papers authored by people you follow.")
            tap("Back")
            rule.waitForText("Sign out")
            scrollClick("Sign out")

            rule.waitForText("Load sign-in options…")
            click("Load sign-in options…")
            rule.waitForText("Email")
            rule.onNodeWithText("Email").performTextInput(other.user.email!!)
            rule.onNodeWithText("Password").performTextInput("secret123")
            // Several nodes read "Sign in"; the last one is taken as the button.
            rule.onAllNodesWithText("Sign in").onLast().performSemanticsAction(SemanticsActions.OnClick)
            rule.waitForText(first)
            tap("Library")
            // The second account's library is empty: the first account's saved paper is not shown
            // after switching.
            rule.waitForText("Nothing saved yet", substring = true)
            rule.onNodeWithText(water).assertDoesNotExist()
        }
    }
}
