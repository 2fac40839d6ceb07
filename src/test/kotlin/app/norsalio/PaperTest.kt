/*
 * Runs end-to-end tests of the paper screen, the rich-text formatter, question asking by text and
 * voice, and the PDF reader. The launch helper sets screen qualifiers, binds PlaybackService and
 * starts MainActivity. It waits for "Play all" so the home screen is loaded, then hands the
 * activity and its view model to the test and destroys the service in a finally block. Each test
 * acts through the UI or the view model and then checks the result in three places: the view model
 * state, the local repository, and the server as seen through StandIn.api. Robolectric shadows
 * capture the intents the app starts.
 */
package app.norsalio

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.BaselineShift
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.norsalio.stubs.StubServer
import app.norsalio.stubs.bindPlaybackService
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * The arXiv ids of the water-ice paper and the cold-stream paper, used to match ratings, library
 * entries and PDF files.
 */
private const val ICE = "2612.05160"
private const val STREAM = "2612.04117"

@RunWith(RobolectricTestRunner::class)
class PaperTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * The baseline shift that rich gives subscripts, compared in the span assertions below.
     */
    private val sub = BaselineShift(-0.2f)
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Pairs each span's covered text with its baseline shift, e.g. "eff" to sub for a subscripted
     * Teff.
     */
    private fun marks(s: AnnotatedString) = s.spanStyles.map { s.text.substring(it.start, it.end) to it.item.baselineShift }

    /** The app's start, by default on a screen tall enough for a paper, PlaybackService bound as Android does. */
    private fun launch(qualifiers: String = "h1600dp", test: (Activity, MainViewModel) -> Unit) {
        RuntimeEnvironment.setQualifiers(qualifiers)
        val service = bindPlaybackService()
        try {
            ActivityScenario.launch(MainActivity::class.java).use { s ->
                see("Play all")
                var activity: Activity? = null
                // Captures the activity from the scenario's callback so the test can read and
                // answer its started intents.
                s.onActivity { activity = it }
                test(activity!!, s.vm())
            }
        } finally {
            service.destroy()
        }
    }

    private fun signedIn() = freshInstall().let { StandIn.signedIn() }

    /**
     * Matches on part of a title and waits for "Summary", so the paper screen has opened before
     * the test goes on.
     */
    private fun open(title: String) {
        rule.waitForText(title, substring = true)
        rule.onNodeWithText(title, substring = true).performClick()
        see("Summary")
    }

    private fun click(description: String) = rule.onNodeWithContentDescription(description).performClick()

    private fun tap(text: String) = see(text).also { rule.onNodeWithText(text).performClick() }

    private fun see(text: String) = rule.waitForText(text)

    @Test
    fun paperScreen_marksRatePlayMakeAudioBrowserRecommendLibrary() {
        StandIn.server
        // Made audio changes the day for everyone: a stand-in of its own.
        val own = StubServer(Files.createTempDirectory("paper").toFile().also { File("stubs/data").copyRecursively(it) })
        // The copy of the data in a temp directory lets this server's changes leave the shared
        // files alone; the property then sends the app to it.
        own.start()
        System.setProperty("norsalio.server.url", own.url)
        try {
            val me = signedIn()
            val friend = StandIn.signUp("Friend Person")
            val api = StandIn.api(me)
            // A mutual friendship, so "Friend Person" appears in the recommend dialog.
            runBlocking { api.requestFriend(friend.user.email!!); StandIn.api(friend).acceptFriend(me.user.id) }
            launch { _, vm ->
                open("Water ice")
                for (t in listOf("Brown dwarf atmospheres are", "Y dwarfs are the", "The coldest brown"))
                    rule.onNodeWithText(t, substring = true).assertExists()
                val abstract = rule.onNodeWithText("with Teff near", substring = true).fetchSemanticsNode()
                // The abstract's Teff keeps "eff" as its only span, shifted as a subscript.
                assertEquals(listOf("eff" to sub), marks(abstract.config[SemanticsProperties.Text].single()))

                fun rating(d: Digest?) = d!!.papers.first { it.arxivId == ICE }.myRating
                // Each rating must show up in the view model, in the cached day 2026-12-16 and on
                // the server.
                for ((button, r) in listOf("Like" to "up", "Dislike" to "down")) {
                    click(button)
                    rule.waitFor { rating(vm.digest.value) == r }
                    assertEquals(r, rating(vm.repo.cached("2026-12-16")))
                    assertEquals(r, rating(runBlocking { api.digest("2026-12-16") }))
                }
                click("Open in browser")
                // The browser intent carries the paper's abstract page on arXiv.
                assertEquals("https://arxiv.org/abs/$ICE", shadowOf(app).nextStartedActivity.dataString)

                click("Recommend to friends")
                tap("Friend Person")
                tap("Send to 1")
                see("Recommended to Friend Person")
                assertEquals(listOf(ICE), runBlocking { StandIn.api(friend).recommendations() }.map { it.arxivId })

                // Save and then remove; the server's library follows each step, ending empty.
                for ((button, saved) in listOf("Save to library" to listOf(ICE), "Remove from library" to emptyList())) {
                    tap(button)
                    rule.waitFor { runBlocking { api.library() }.map { it.arxivId } == saved }
                }
                see("Save to library")

                click("Back")
                open("Baryon acoustic")
                tap("Make audio")
                tap("Play")
                // Making audio and playing it sets the player to that paper's id.
                rule.waitFor { vm.player.value?.paperId == "2612.05302" }
            }
        } finally {
            // Restores the shared server for other tests before this test's own server stops.
            System.setProperty("norsalio.server.url", StandIn.server.url)
            own.stop()
        }
    }

    @Test
    fun rich_nestedUnmatchedUnclosedEntities() {
        val nested = rich("x<sup>2<sub>i</sub></sup>y", "")
        assertEquals("x2iy", nested.text)
        assertEquals(listOf("2i" to BaselineShift.Superscript, "i" to sub), marks(nested))
        // An unmatched closing tag is dropped; an unclosed one runs to the end.
        val loose = rich("</sup>a<sub>b", "")
        assertEquals("ab", loose.text)
        assertEquals(listOf("b" to sub), marks(loose))
        // Three entities, decoded once; any other markup stays as it is.
        assertEquals("<i>&lt;</i> & <b>&quot;", rich("&lt;i&gt;&amp;lt;&lt;/i&gt; &amp; <b>&quot;", "").text)
        // With an empty first argument, the second is shown unchanged, underscore included.
        assertEquals("T_eff", rich("", "T_eff").text)
    }

    @Test
    fun ask_emptyTypedHistoryVoiceLater() {
        val api = StandIn.api(signedIn())
        runBlocking { api.askLater(ICE, "Is the dip at 3 micron?") }
        launch { activity, vm ->
            open("Water ice")
            // A question queued before launch is already listed in the paper's history.
            see("Is the dip at 3 micron?")
            val field = rule.onNodeWithText("Your question")
            val send = rule.onNodeWithText("Send")
            // Send stays disabled while the field is empty or holds only spaces.
            send.assertIsNotEnabled()
            field.performTextInput("   ")
            send.assertIsNotEnabled()
            field.performTextInput("Is it cloudy?")
            send.performClick()
            val cloudy = "Cloudy models fit the spectrum better than clear ones."
            see(cloudy)

            // Taps the mic, takes the recognizer intent the activity started for a result, and
            // returns the given result code with the spoken text.
            fun say(result: Int, question: String) {
                tap("Ask by voice")
                val asked = shadowOf(activity).nextStartedActivityForResult
                val data = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(question))
                shadowOf(activity).receiveResult(asked.intent, result, data)
                rule.waitForIdle()
            }
            say(Activity.RESULT_CANCELED, "Does the ice form clouds?")
            say(Activity.RESULT_OK, " ")
            // Still four history entries: neither the cancelled result nor the blank one was sent.
            assertEquals(4, runBlocking { api.history(ICE) }.size)
            say(Activity.RESULT_OK, "What clouds does the ice form?")
            val coldest = "The coldest brown dwarfs may have water ice clouds."
            see("$coldest We attribute it to water ice clouds high in the atmosphere.")
            // The device's engine reports ready; then the answer's say part is spoken.
            val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
            tts.onInitListener.onInit(TextToSpeech.SUCCESS)
            assertEquals(coldest, tts.lastSpokenText)
            // After the second answer, the first question and answer still show, once each; reopened, too.
            rule.waitFor { vm.history.value.size == 6 }
            fun once() = listOf("Is it cloudy?", cloudy).forEach { assertEquals(1, rule.onAllNodesWithText(it).fetchSemanticsNodes().size) }
            once()
            click("Back")
            open("Water ice")
            rule.waitFor { vm.history.value.size == 6 }
            once()

            // Turning on answer-later through the view model switches the screen to queued mode
            // without leaving it.
            vm.saveSettings(vm.config.value!!.copy(answerLater = true))
            see("Answers come later: questions are queued (see Settings).")
            field.performTextInput("Which models fit best?")
            send.performClick()
            see("Question queued; the answer will appear here later")
            see("Which models fit best?")
        }
    }

    @Test
    fun pdf_missingDownloadedOnceReaderListenViewer() {
        signedIn()
        // Wide enough that a page is taller than the reader's view: the second page can come to the top.
        launch("w1300dp-h1600dp") { _, vm ->
            tap(dayLabel("2026-12-15"))
            open("Spin-down")
            click("Read PDF")
            see("arXiv doesn't have this paper's PDF ready yet")
            // A failed fetch leaves no cached file for that paper.
            assertNull(vm.repo.anyPdfFile("2612.04388"))
            click("Back")
            open("A cold stream")
            click("Read PDF")
            // The page counter confirms that the two-page PDF loaded.
            see("1 / 2")
            val file = vm.repo.pdfFile("2026-12-15", STREAM)!!
            // The cached file is byte-for-byte the server's PDF.
            assertArrayEquals(File(StandIn.server.dataDir, "pdf/$STREAM.pdf").readBytes(), file.readBytes())
            // A fixed modification time, checked again after reopening, proves that the cached
            // file was reused and not downloaded again.
            file.setLastModified(1_000_000L)
            rule.onNode(hasScrollToIndexAction()).performScrollToIndex(1)
            see("2 / 2")
            // Opened again: the cached file, at the page it was left on.
            click("Back")
            click("Read PDF")
            see("2 / 2")
            assertEquals(1_000_000L, file.lastModified())

            click("Listen to paper")
            // Listening plays the paper's article audio, not its summary.
            rule.waitFor { vm.player.value.let { it != null && it.paperId == STREAM && it.source == "article" && it.isPlaying } }

            click("Open in viewer")
            val viewer = shadowOf(app).nextStartedActivity
            // The viewer gets a content URI under the app's file authority for the day's cached
            // file, typed as PDF.
            assertEquals("content://app.norsalio.files/digests/2026-12-15/$STREAM.pdf", viewer.dataString)
            assertEquals("application/pdf", viewer.type)
            // Makes Robolectric fail an activity start that nothing resolves, so the later viewer
            // tap reports no installed viewer.
            shadowOf(app).checkActivities(true)

            click("Back")
            // Bytes that aren't a PDF make the reader fall back to its error message.
            file.writeText("Not a PDF")
            click("Read PDF")
            see("This PDF can't be shown here.")
            tap("Open in viewer")
            see("No PDF viewer installed")
        }
    }
}
