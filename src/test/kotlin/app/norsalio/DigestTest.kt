/*
 * Tests SyncWorker's caching, pruning, retries and notifications, and the digest screen built on
 * that cache, including a restart with the server out of reach. Workers are built by hand with
 * WorkerParameters that carry the run attempt, and doWork is called directly. Repository keeps a
 * folder per date under filesDir/digests. files and onDisk read those folders and plant seeds
 * them, to check which files a run kept. The audioDays and autoPdfs settings steer what the worker
 * fetches. befriended uses StandIn to set up a friend with recommendations and a pending request
 * from someone else.
 */
package app.norsalio

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker.Result
import androidx.work.ProgressUpdater
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.io.File
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DigestTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val settings = Settings(context)
    private val repo = Repository(context)
    private val digests = File(context.filesDir, "digests")

    // The worker as WorkManager makes it for its [attempt]th run.
    private fun worker(attempt: Int = 0) = SyncWorker(context, WorkerParameters(
        UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), attempt, 0, Runnable::run,
        Dispatchers.IO, WorkManagerTaskExecutor(Runnable::run), Configuration.Builder().build().workerFactory,
        ProgressUpdater { _, _, _ -> error("") }, ForegroundUpdater { _, _, _ -> error("") },
    ))

    // Each test starts and ends as a fresh install.
    @Before @After fun fresh() = freshInstall()

    /**
     * Lists the names in one day's folder; a missing folder gives an empty set.
     */
    private fun files(date: String) = File(digests, date).list().orEmpty().toSet()

    /**
     * Totals the bytes of every cached file, for comparison with the byte count from
     * Repository.storage.
     */
    private fun onDisk() = digests.walk().filter { it.isFile }.sumOf { it.length() }

    /** Me, signed in, with friend Ada's [recs] recommendations and Bob Stone's request. */
    private fun befriended(recs: Int) = runBlocking {
        val me = StandIn.signedIn()
        val ada = StandIn.signUp("Ada Lovelace")
        StandIn.api(ada).requestFriend(me.user.email!!)
        StandIn.api(me).acceptFriend(ada.user.id)
        // The same paper is recommended recs times, and each one counts separately toward the
        // badge.
        repeat(recs) { StandIn.api(ada).recommend("2612.05023", listOf(me.user.id)) }
        StandIn.api(StandIn.signUp("Bob Stone")).requestFriend(me.user.email!!)
        me to ada
    }

    private fun plant(date: String, vararg names: String) {
        // Saves an empty Digest for the date and then writes one-byte files, so the pruning rules
        // can be checked on them.
        repo.saveDay(Digest(date))
        names.forEach { File(digests, "$date/$it").writeText("x") }
    }

    private suspend fun use(audioDays: Int, autoPdfs: Int) =
        settings.save(settings.get().copy(audioDays = audioDays, autoPdfs = autoPdfs))

    @Test
    fun syncWorker_cachesDaysAudioAndPdfs_prunes_retries() = runBlocking {
        // Signed out after a fresh install, the worker succeeds without caching anything.
        assertEquals(Result.success(), worker().doWork())
        assertTrue(repo.dates().isEmpty())

        // Today's digest on the stand-in, with PDFs for its top two papers.
        val data = StandIn.server.dataDir
        // Today's date, so the worker treats the added file as the current digest.
        val today = LocalDate.now().toString()
        val added = listOf("$today.json", "audio/$today", "pdf/2612.05023.pdf", "pdf/2612.05160.pdf").map { File(data, it) }
        try {
            // The newest data file is copied under today's date, with its date text replaced to
            // match.
            added[0].writeText(File(data, "2026-12-16.json").readText().replace("2026-12-16", today))
            File(data, "audio/2026-12-16").copyRecursively(added[1])
            // Both top-paper PDFs are copies of another paper's PDF from the data folder.
            added.drop(2).forEach { File(data, "pdf/2612.04117.pdf").copyTo(it) }
            StandIn.signedIn()
            // With audioDays 1 and autoPdfs 1, only today gets audio, and a single PDF is fetched.
            use(audioDays = 1, autoPdfs = 1)
            assertEquals(Result.success(), worker().doWork())
            assertEquals(listOf(today, "2026-12-16", "2026-12-15"), repo.dates())
            assertEquals(setOf("digest.json", "briefing.wav", "2612.05023.wav", "2612.05160.wav", "2612.05023.pdf"), files(today))
            assertEquals(setOf("digest.json"), files("2026-12-16"))
            // Three days are cached, and one of them holds audio.
            assertEquals(Storage(onDisk(), 3, 1), repo.storage())

            // New days: a week-old one keeps its PDF, an older one loses it; audioDays covers all.
            fun day(ago: Long) = LocalDate.now().minusDays(ago).toString().takeIf { it !in files(".") }
            // day() skips dates already cached. This picks the latest free day within PDF_DAYS,
            // and the line after picks a free day beyond it.
            val week = (PDF_DAYS.toLong() downTo 1).firstNotNullOf(::day)
            val older = (PDF_DAYS + 1L..10).firstNotNullOf(::day)
            plant(week, "a.pdf")
            plant(older, "b.wav", "c.pdf")
            use(audioDays = 30, autoPdfs = 1)
            // With audioDays 30, the earlier cached day gains its audio. The week-old day keeps
            // a.pdf, while the older day loses c.pdf but keeps b.wav.
            assertEquals(Result.success(), worker().doWork())
            assertEquals(setOf("digest.json", "briefing.wav", "2612.04117.wav", "2612.04251.wav"), files("2026-12-15"))
            assertEquals(setOf("digest.json", "a.pdf"), files(week))
            assertEquals(setOf("digest.json", "b.wav"), files(older))
            // A day holding only a PDF has no audio.
            assertEquals(Storage(onDisk(), 5, 4), repo.storage())
        } finally {
            // The added data files are removed even on failure, so the data folder is left as it
            // was.
            added.forEach { it.deleteRecursively() }
        }

        // A bad token makes the result depend on the attempt count: attempt 2 asks for a retry and
        // attempt 3 fails.
        settings.signIn("bad", "")
        assertEquals(Result.retry(), worker(attempt = 2).doWork())
        assertEquals(Result.failure(), worker(attempt = 3).doWork())
    }

    @Test
    fun friendNotifications_oncePerRecommendationAndRequest() = runBlocking {
        val (me, ada) = befriended(1)
        val notifications = context.getSystemService(NotificationManager::class.java)!!
        val manager = shadowOf(notifications)
        // Reads the titles of the notifications posted so far through Robolectric's shadow of the
        // manager.
        fun titles() = manager.allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }.toSet()

        assertEquals(Result.success(), worker().doWork())
        assertEquals(setOf("Ada recommends a paper", "Bob Stone wants to be friends"), titles())
        // cancelAll empties the shadow's list, so the next check sees only new posts.
        notifications.cancelAll()
        worker().doWork()
        // A second run with nothing new posts nothing, so each recommendation and request is
        // notified once.
        assertEquals(emptySet<String>(), titles())
        StandIn.api(ada).recommend("2612.05160", listOf(me.user.id))
        worker().doWork()
        // A new recommendation is notified, and the earlier request is not notified again.
        assertEquals(setOf("Ada recommends a paper"), titles())
    }

    @Test
    fun digestScreen_daysHintsBadgeAndScreens_offlineAfterRestart() {
        val (me, ada) = befriended(8)
        runBlocking { use(audioDays = 1, autoPdfs = 0) }
        // A cached day whose papers have no audio.
        repo.saveDay(Digest("2026-12-01", papers = listOf(Paper(rank = 1, arxivId = "2612.00001", title = "Old news"))))
        val first = "A tidal disruption event"
        fun node(text: String) = rule.onNodeWithText(text, substring = true)
        fun tap(description: String) = rule.onNodeWithContentDescription(description).performClick()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText(first, substring = true)
            // Papers appear in rank order, with the first one above the other on screen.
            assertTrue(node(first).fetchSemanticsNode().boundsInRoot.top < node("Water ice").fetchSemanticsNode().boundsInRoot.top)
            node("Mei Lin Zhao, Ingrid Solberg, Daniel Adeyemi").assertExists()
            node("Ingrid Solberg, whom you follow").assertExists()
            node("Play all").assertIsEnabled()
            node("Briefing").assertIsEnabled()
            // Today's audio is cached, so the streaming hint is absent.
            node("streams from your server").assertDoesNotExist()
            // The badge counts eight recommendations plus one request.
            rule.waitForText("9")

            node(dayLabel("2026-12-15")).performClick()
            rule.waitForText("A cold stream", substring = true)
            // The earlier day has no cached audio under audioDays 1, so it streams.
            node("streams from your server").assertExists()
            node(dayLabel("2026-12-01")).performClick()
            rule.waitForText("Old news")
            // A day with no audio offers Make audio and disables both play buttons.
            node("tap Make audio").assertExists()
            node("Play all").assertIsNotEnabled()
            node("Briefing").assertIsNotEnabled()
            node("Old news").performClick()
            rule.waitForText("2612.00001")
            tap("Back")

            runBlocking { StandIn.api(ada).recommend("2612.05160", listOf(me.user.id)) }
            tap("Refresh")
            // The ninth recommendation pushes the count past nine, which the badge shows as "9+".
            rule.waitForText("9+")
            // Each toolbar button opens its screen, and Back returns to the digest.
            for ((button, shows) in listOf("Library" to "Search the", "Settings" to "Answer questions", "Friends" to "Recommendations")) {
                tap(button)
                rule.waitForText(shows, substring = true)
                tap("Back")
            }
            // The friends screen marked them seen: the request is left.
            rule.waitForText("1")
        }

        // Restarted offline: the cached days show, and the failed sync says so.
        System.setProperty("norsalio.server.url", "http://127.0.0.1:9/")
        // The finally block restores StandIn's URL so later tests reach the server again.
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                rule.waitForText(first, substring = true)
                // This is an address the test expects to be unreachable, so the start's sync fails
                // while the cached days still show.
                rule.waitForText("Can't reach the server", substring = true)
                node(dayLabel("2026-12-15")).assertExists()
            }
        } finally {
            System.setProperty("norsalio.server.url", StandIn.server.url)
        }
    }
}
