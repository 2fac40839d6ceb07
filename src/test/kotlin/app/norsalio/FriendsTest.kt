/*
 * Drives the friends and following screens of MainActivity: answering, sending, withdrawing and
 * removing friend requests; opening recommendations; and editing followed authors in settings.
 * Each test starts from a fresh install with one signed-in user. Other StandIn accounts act on
 * that user through the API before launch. Each test then checks the screen, and afterwards the
 * server's state through friends() and StandIn.api. launch waits until the view model has its user
 * and has finished syncing, so the badge and the lists match the server before any tap.
 */
package app.norsalio

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FriendsTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Waits until no node contains the text; the true flag makes it a substring match, which also
     * catches labels that carry counts.
     */
    private fun gone(text: String) = rule.waitFor { rule.onAllNodesWithText(text, true).fetchSemanticsNodes().isEmpty() }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun clickDesc(description: String) = rule.onNodeWithContentDescription(description).performClick()
    private fun friends(auth: AuthResponse) = runBlocking { StandIn.api(auth).friends() }
    /**
     * freshInstall runs first, then a new signed-in user is created.
     */
    private fun signedIn() = freshInstall().let { StandIn.signedIn("Ann Astro") }

    /** The app's start, signed in, once the server's counts are in. */
    private fun launch(test: (ActivityScenario<MainActivity>, MainViewModel) -> Unit) =
        ActivityScenario.launch(MainActivity::class.java).use { s ->
            s.vm().let { rule.waitFor { it.me.value != null && !it.syncing.value }; test(s, it) }
        }

    @Test
    fun friendsTab_requestsAnswered_addByEmail_withdraw_remove() {
        val me = signedIn()
        val (bob, cat, dan) = listOf("Bob Bright", "Cat Comet", "Dan Dust").map { StandIn.signUp(it) }
        // Two incoming requests exist before the app starts.
        runBlocking { listOf(bob, dan).forEach { StandIn.api(it).requestFriend(me.user.email!!) } }
        launch { _, vm ->
            // The badge counts the requests.
            rule.waitForText("2")
            clickDesc("Friends")
            // Requests and nothing unseen: it opens on the Friends tab.
            rule.waitForText("Friends (2)")
            rule.waitForText("Dan Dust")
            // The first Accept belongs to the request that ends up as the only friend, as the wait
            // that follows checks.
            rule.onAllNodesWithText("Accept").onFirst().performClick()
            rule.waitFor { vm.friends.value.friends.map { it.id } == listOf(bob.user.id) }
            // With one request left, Deny is unique.
            click("Deny")
            gone("Dan Dust")
            // Once no requests remain, the tab label loses its count.
            gone("Friends (")
            assertEquals(listOf(me.user.id), friends(bob).friends.map { it.id })
            // Denying also cleared the sender's outgoing request on the server.
            assertTrue(friends(dan).outgoing.isEmpty())

            // The button needs an '@'; an unknown address shows the server's message.
            val email = rule.onNodeWithText("Email Address")
            // Only the part before the '@' is typed first, so the send button stays disabled.
            email.performTextInput(cat.user.email!!.substringBefore('@'))
            rule.onNodeWithContentDescription("Send friend request").assertIsNotEnabled()
            // performTextInput appends, which makes a full address at a domain where no account
            // exists.
            email.performTextInput("@example.com")
            clickDesc("Send friend request")
            rule.waitForText("No account uses that e-mail")
            email.performTextInput(cat.user.email!!)
            clickDesc("Send friend request")
            rule.waitForText("Cat Comet")
            assertEquals(listOf(me.user.id), friends(cat).incoming.map { it.id })
            // Withdrawing removes the outgoing request both from the screen and from the server.
            clickDesc("Withdraw request to Cat Comet")
            gone("Cat Comet")
            assertTrue(friends(cat).incoming.isEmpty())

            // Removing asks first.
            clickDesc("Remove Bob Bright")
            // Cancel closes the dialog and keeps the friend; the second tap then goes through.
            click("Cancel")
            clickDesc("Remove Bob Bright")
            rule.waitForText("Remove Bob Bright?")
            click("Remove")
            rule.waitForText("No friends yet.")
            assertTrue(friends(bob).friends.isEmpty())
            // After removal, the recommendations tab shows its empty state.
            click("Recommendations")
            rule.waitForText("Nothing recommended to you yet")
        }
    }

    @Test
    fun recommendations_seenOnOpening_abstract_arxivPage_feed() {
        val me = signedIn()
        val (bob, cat) = listOf("Bob Bright", "Cat Comet").map { StandIn.signUp(it) }
        runBlocking {
            StandIn.api(bob).requestFriend(me.user.email!!)
            StandIn.api(me).acceptFriend(bob.user.id)
            // One recommendation comes from a friend, and the next line adds one request from
            // someone who is not a friend.
            StandIn.api(bob).recommend("2612.04117", listOf(me.user.id))
            StandIn.api(cat).requestFriend(me.user.email!!)
        }
        launch { s, vm ->
            // The badge counts the unseen recommendation and the request.
            rule.waitForText("2")
            clickDesc("Friends")
            // Unseen ones: it opens on Recommendations, even with a request; opening marks them seen.
            rule.waitForText("From Bob Bright", true)
            rule.waitForText("Ingrid Solberg, Tomas Okafor, Mei Lin Zhao")
            rule.waitForText("In your digest for ${dayLabel("2026-12-15")}")
            // Opening the screen marks the recommendation seen, both in the view model and on the
            // server.
            rule.waitFor { vm.me.value!!.unseenRecommendations == 0 }
            assertTrue(runBlocking { StandIn.api(me).recommendations() }.single().seen)
            // The request count stays in its tab label, and the recommendations label loses its
            // count.
            rule.waitForText("Friends (1)")
            gone("Recommendations (")
            // The abstract shows on a tap.
            gone("We report a thin stellar stream")
            rule.onNodeWithText("A cold stream of metal-poor stars", true).performClick()
            rule.waitForText("We report a thin stellar stream", true)
            click("arXiv page")
            var opened: Intent? = null
            // Robolectric records the started intent, whose data is the paper's arXiv abstract
            // page.
            s.onActivity { opened = shadowOf(it).nextStartedActivity }
            assertEquals("https://arxiv.org/abs/2612.04117", opened!!.dataString)
            // "Open its feed" switches the digest to the day that contains the paper.
            click("Open its feed")
            rule.waitForText("Play all")
            assertEquals("2026-12-15", vm.digest.value!!.date)
        }
    }

    @Test
    fun following_addChangeResetRemove_save_discard() {
        val me = signedIn()
        // One author with a custom wFirst, and one left at the defaults.
        val start = listOf(Followed("Priya Raman", wFirst = 3.0), Followed("Ingrid Solberg"))
        runBlocking { StandIn.api(me).run { saveProfile(me().profile.copy(following = start)) } }
        launch { _, _ ->
            clickDesc("Settings")
            rule.onNodeWithText("People you follow").performScrollTo().performClick()
            // The people in the profile, the papers found for each; an unset weight shows the default.
            rule.waitForText("2 papers found")
            // The custom weight shows as its number, and an unset one shows as "1 · default".
            rule.onNodeWithText("3").assertExists()
            rule.onAllNodesWithText("1 · default").onFirst().assertExists()
            // The scrollable list; items below the fold are reached with performScrollToNode.
            val list = rule.onNode(hasScrollToNodeAction())
            list.performScrollToNode(hasText("3 papers found"))

            // Blank or existing names (any case, spaces around) are refused.
            list.performScrollToNode(hasText("Add someone"))
            click("Add someone")
            // Add stays disabled while the name is blank.
            rule.onNodeWithText("Add").assertIsNotEnabled()
            // A followed name with different case and surrounding spaces is still caught as a
            // duplicate.
            rule.onNodeWithText("Name").performTextInput(" ingrid solberg ")
            rule.onNodeWithText("You already follow this author.").assertExists()
            rule.onNodeWithText("Add").assertIsNotEnabled()
            rule.onNodeWithText("Name").performTextReplacement("Ada Lovelace")
            // Ids are split on commas and the blank entry is dropped, as the saved list below
            // shows.
            rule.onNodeWithText("Or ADS ids of their papers (optional)").performTextInput("2020ApJ1, ,1998AJ2")
            rule.onNodeWithText("Add").assertIsEnabled().performClick()
            list.performScrollToNode(hasText("papers not read yet"))

            // A weight snaps to the 0.25 step; reset brings back the defaults; remove.
            list.performScrollToNode(hasText("Priya Raman"))
            // Sets the first slider to 1.2, and the shown value snaps to the nearest 0.25 step.
            rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).onFirst()
                .performSemanticsAction(SemanticsActions.SetProgress) { it(1.2f) }
            rule.waitForText("1.25")
            click("Reset to defaults")
            gone("Reset to defaults")
            list.performScrollToNode(hasContentDescription("Stop following Ingrid Solberg"))
            clickDesc("Stop following Ingrid Solberg")
            gone("Ingrid Solberg")
            // Saving writes the edits: reset restored default weights, the removed author is gone,
            // and the new author carries its ids.
            click("Save")
            rule.waitForText("Saved")
            val saved = listOf(Followed("Priya Raman"), Followed("Ada Lovelace", extraArxivIds = listOf("2020ApJ1", "1998AJ2")))
            assertEquals(saved, runBlocking { StandIn.api(me).me() }.profile.following)
            // With nothing left unsaved, Save is disabled.
            rule.onNodeWithText("Save").assertIsNotEnabled()

            // Leaving with unsaved edits asks first.
            list.performScrollToNode(hasContentDescription("Stop following Priya Raman"))
            clickDesc("Stop following Priya Raman")
            // Back with an unsaved edit asks first; Stay keeps the edit, and Leave drops it.
            clickDesc("Back")
            click("Stay")
            gone("Discard your changes?")
            rule.onNodeWithText("Save").assertIsEnabled()
            clickDesc("Back")
            click("Leave")
            rule.waitForText("Settings")
            // The server still holds the saved list, so leaving discarded the removal.
            assertEquals(saved, runBlocking { StandIn.api(me).me() }.profile.following)
        }
    }
}
