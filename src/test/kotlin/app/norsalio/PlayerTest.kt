package app.norsalio

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaBrowser
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import androidx.media3.session.SessionToken
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.norsalio.PlaybackService.Companion.SENTENCE_BACK as BACK
import app.norsalio.PlaybackService.Companion.SENTENCE_FORWARD as FORWARD
import app.norsalio.stubs.bindPlaybackService
import com.google.common.util.concurrent.ListenableFuture
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun Player.ids() = (0 until mediaItemCount).map { getMediaItemAt(it).mediaId }
    private fun Player.uri(i: Int) = getMediaItemAt(i).localConfiguration!!.uri.toString()

    private fun <T> ListenableFuture<T>.await(): T = run { rule.waitFor { isDone }; get() }

    private fun tap(description: String) {
        rule.waitFor { rule.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithContentDescription(description).onFirst().performClick()
    }

    /** Signed in, with the PlaybackService bound as the host binds it. */
    private fun withService(audioDays: Int = 14, test: (PlaybackService) -> Unit) {
        freshInstall()
        StandIn.signedIn()
        runBlocking { Settings(context).run { save(get().copy(audioDays = audioDays)) } }
        val service = bindPlaybackService()
        try {
            test(service.get())
        } finally {
            service.destroy()
        }
    }

    /** From the app's start: the digest synced, then [button]. */
    private fun launch(button: String, audioDays: Int = 14, test: (Player, MainViewModel) -> Unit) =
        withService(audioDays) { service ->
            ActivityScenario.launch(MainActivity::class.java).use {
                val vm = it.vm()
                rule.waitFor { !vm.syncing.value && vm.dates.value.size == 2 }
                rule.onNodeWithText(button).performClick()
                rule.waitFor { vm.player.value != null }
                test(service.sessions.single().player, vm)
            }
        }

    @Test
    fun playAll_barAndSheet_playPause_sentences_stop() = launch("Play all") { player, vm ->
        // The day's papers with audio, in rank order, from the files on the phone.
        assertEquals(listOf("paper:2026-12-16/2612.05023", "paper:2026-12-16/2612.05160"), player.ids())
        assertTrue(player.uri(1).startsWith("file:/"))
        // The 1 s files run out at once here: repeat, paused at the start; the screen follows the session.
        player.repeatMode = Player.REPEAT_MODE_ALL
        player.pause()
        player.seekTo(0, 0)
        // The bar: title and subtitle; the sheet: the title again (no figure), the summary, the controls.
        rule.waitForText("With Ingrid")
        rule.onNodeWithText("A star torn apart by a black hole", true).assertExists()
        assertEquals(4, rule.onAllNodesWithText("A tidal disruption event in a", true).fetchSemanticsNodes().size)
        tap("Play")
        rule.waitFor { player.playWhenReady && vm.player.value!!.isPlaying }
        tap("Pause")
        rule.waitFor { !player.playWhenReady && !vm.player.value!!.isPlaying }
        // Sentence marks 0.0 and 0.5 s: forward from the sheet, back from the bar.
        player.seekTo(0, 0)
        tap("Forward one sentence")
        rule.waitFor { player.currentPosition == 500L }
        tap("Previous sentence")
        rule.waitFor { player.currentPosition == 0L }
        tap("Stop")
        rule.waitFor { player.mediaItemCount == 0 && vm.player.value == null && !vm.sheet.value }
        rule.waitFor { rule.onAllNodesWithContentDescription("Stop").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun briefing_playOnPaper_olderDayStreamsWithToken() = launch("Briefing", audioDays = 1) { player, _ ->
        assertEquals(listOf("briefing:2026-12-16"), player.ids())
        rule.waitForText("4 papers · 2026-12-16")
        rule.onAllNodesWithText("Full briefing").onFirst().assertExists()
        tap("Stop")
        // Only the newest day's audio is kept, so the day before plays from the server.
        rule.onNodeWithText(dayLabel("2026-12-15")).performClick()
        rule.waitForText("Dust-obscured star formation", true)
        rule.onNodeWithText("Dust-obscured star formation", true).performClick()
        rule.waitForText("Play")
        rule.onNodeWithText("Play").performClick()
        rule.waitFor { player.ids() == listOf("paper:2026-12-15/2612.04117", "paper:2026-12-15/2612.04251") }
        assertEquals(1, player.currentMediaItemIndex)
        assertEquals(StandIn.server.url + "audio/2026-12-15/2612.04251.wav", player.uri(1))
        // It plays through: the stand-in answers 401 without the bearer token.
        rule.waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); player.playbackState == Player.STATE_ENDED || player.playerError != null }
        assertEquals(null, player.playerError)
    }

    @Test
    fun browser_tree_items_lonePaperQueue_sentenceCommands() = withService { service ->
        val repo = Repository(context)
        runBlocking { repo.sync() }
        // 32 older days: the newest 30 become folders.
        (1..31).forEach { repo.saveDay(Digest("2020-01-%02d".format(it))) }
        val browser = MediaBrowser.Builder(context, SessionToken(context, ComponentName(context, PlaybackService::class.java)))
            .buildAsync().await()
        fun children(id: String) = browser.getChildren(id, 0, 100, null).await().value!!.map { it.mediaId }
        val top = children(browser.getLibraryRoot(null).await().value!!.mediaId)
        assertEquals(
            listOf("briefing:2026-12-16", "paper:2026-12-16/2612.05023", "paper:2026-12-16/2612.05160", "day:2026-12-15") +
                (31 downTo 3).map { "day:2020-01-%02d".format(it) },
            top,
        )
        val day = children("day:2026-12-15")
        assertEquals(listOf("briefing:2026-12-15", "paper:2026-12-15/2612.04117", "paper:2026-12-15/2612.04251"), day)
        for (id in top + day) assertEquals(id, browser.getItem(id).await().value?.mediaId)
        // Not in the tree: a paper without audio.
        assertEquals(LibraryResult.RESULT_ERROR_BAD_VALUE, browser.getItem("paper:2026-12-15/2612.04388").await().resultCode)

        // A lone paper becomes its day's paper queue, at it.
        browser.setMediaItem(MediaItem.Builder().setMediaId("paper:2026-12-15/2612.04251").build())
        val player = service.sessions.single().player
        rule.waitFor { player.mediaItemCount == 2 }
        assertEquals(listOf("paper:2026-12-15/2612.04117", "paper:2026-12-15/2612.04251"), player.ids())
        assertEquals(1, player.currentMediaItemIndex)
        fun send(action: String) = browser.sendCustomCommand(SessionCommand(action, Bundle.EMPTY), Bundle.EMPTY).await().resultCode
        fun jump(action: String): Long = assertEquals(SessionResult.RESULT_SUCCESS, send(action)).let { player.currentPosition }
        // Marks 0.0, 0.4, 0.7: forward to the next mark (0.05 s early counts as there); past the last, the next item.
        player.seekTo(0, 600)
        assertEquals(700L, jump(FORWARD))
        assertEquals(1, jump(FORWARD).let { player.currentMediaItemIndex })
        // Marks 0.0, 0.35, 0.7: back to the mark before the playhead; within 1.5 s of it, one more.
        player.seekTo(3000)
        assertEquals(listOf(700L, 350L, 0L, 0L, 350L), listOf(BACK, BACK, BACK, BACK, FORWARD).map(::jump))
        // No marks: ±10 s, not before the start.
        val d = repo.cached("2026-12-15")!!
        repo.saveDay(d.copy(papers = d.papers.map { it.copy(sentences = emptyList()) }))
        player.seekTo(3000)
        assertEquals(listOf(13_000L, 3000L, 0L), listOf(FORWARD, BACK, BACK).map(::jump))
        assertNotEquals(SessionResult.RESULT_SUCCESS, send("app.norsalio.OTHER"))
        browser.release()
    }
}
