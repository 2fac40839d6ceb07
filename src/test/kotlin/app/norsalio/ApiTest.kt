/*
 * Calls each Api method against the StandIn server and checks what it returns, with one test per
 * area: auth, digests, library, questions, profile, admin, run, social and errors. Most tests sign
 * up a fresh account through StandIn and wrap it with StandIn.api, so no test depends on another's
 * users. refused turns an expected ApiException into a value whose code, message and signedOut
 * flag are then checked. Downloads go to a temporary folder, which the tests list to confirm that
 * failed downloads leave no files behind.
 */
package app.norsalio

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Every public call of Api. Robolectric's sandbox only shares StandIn (its URL property is JVM-wide). */
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own empty folder and a
     * listing sees only that test's files.
     */
    private val dir = Files.createTempDirectory("api").toFile()

    /**
     * runBlocking runs inside assertThrows so the ApiException from a suspend call reaches the
     * assertion.
     */
    private fun refused(call: suspend () -> Unit): ApiException =
        assertThrows(ApiException::class.java) { runBlocking { call() } }

    @Test
    fun auth() = runBlocking<Unit> {
        // Built with no token, as the signup, login and reset calls need.
        val api = Api(ServerConfig())
        val email = StandIn.email()
        // The invite is empty, which SignupBody allows when the server asks for none.
        val made = api.signUp(SignupBody(email, "secret123", "Ada Auth", "", "test"))
        val auth = api.logIn(LoginBody(email, "secret123", "test"))
        assertEquals("Ada Auth" to made.user.id, StandIn.api(auth).me().let { it.profile.name to it.id })
        api.forgotPassword(email)
        // resetPassword returns an auth response, which is wrapped as a new client; the code is
        // the one StandIn.server recorded.
        val reset = StandIn.api(api.resetPassword(ResetBody(email, StandIn.server.resetCode(email)!!, "newpass1", "test")))
        assertEquals(email, reset.me().email)
        api.logIn(LoginBody(email, "newpass1", "test"))
        reset.logOut()
        // After logOut the token is refused, and the exception reports signedOut.
        assertTrue(refused { reset.me() }.signedOut)
    }

    @Test
    fun digests() = runBlocking<Unit> {
        val api = StandIn.api(StandIn.signUp())
        // digestDates lists the newest date first, and latestDigest returns that newest one.
        assertEquals(listOf("2026-12-16", "2026-12-15"), api.digestDates())
        assertEquals("2026-12-16", api.latestDigest().date)
        // Made audio replaces the data folder's (8044 bytes) with one second of silence (16044 bytes).
        api.makeAudio("2026-12-15", "2612.04251")
        // The paper's audioUrl is present after makeAudio, and it points at the server the test
        // talks to.
        val url = api.digest("2026-12-15").papers.first { it.arxivId == "2612.04251" }.audioUrl!!
        assertTrue(url, url.startsWith(StandIn.server.url))
        val wav = File(dir, "a.wav")
        // download returns true once it has written the file.
        assertTrue(api.download(url, wav))
        assertEquals(16044L, wav.length())
        // Without the token the server refuses, and nothing is left behind.
        assertTrue(refused { Api(ServerConfig()).download(url, File(dir, "b.wav")) }.signedOut)
        assertEquals(listOf("a.wav"), dir.list()!!.toList())
    }

    @Test
    fun library() = runBlocking<Unit> {
        val api = StandIn.api(StandIn.signUp())
        assertEquals(emptyList<LibraryEntry>(), api.library())
        // saveToLibrary returns the entry, including its paper's published day.
        assertEquals("2026-12-15", api.saveToLibrary("2612.04117").published)
        api.saveToLibrary("2612.05023")
        assertEquals("read §3", api.setNotes("2612.04117", "read §3").notes)
        api.removeFromLibrary("2612.05023")
        // Only the kept paper remains, together with its notes.
        assertEquals(listOf("2612.04117" to "read §3"), api.library().map { it.arxivId to it.notes })
    }

    @Test
    fun questions() = runBlocking<Unit> {
        val api = StandIn.api(StandIn.signUp())
        val id = "2612.04117"
        // askStream yields pieces of text that, joined, equal the stored answer.
        val streamed = api.askStream(id, "What do they measure?").toList()
        // askSpeech yields a single item whose say text begins the full answer text.
        val spoken = api.askSpeech(id, "How large is the sample?").toList().single()
        api.askLater(id, "Which telescope?")
        val history = api.history(id)
        // Three questions make three user/assistant pairs in order, and askLater's question is
        // stored as the fifth entry.
        assertEquals(List(3) { listOf("user", "assistant") }.flatten(), history.map { it.role })
        assertEquals(history[1].text, streamed.joinToString(""))
        assertEquals(history[3].text, spoken.text)
        assertTrue(history[3].text.startsWith(spoken.say!!))
        assertEquals("Which telescope?", history[4].text)
        api.feedback(id, "like")
        // The rating comes back as myRating on that paper in the digest.
        assertEquals("like", api.digest("2026-12-15").papers.first { it.arxivId == id }.myRating)
    }

    @Test
    fun profile() = runBlocking<Unit> {
        val auth = StandIn.signUp("Priya Raman")
        val api = StandIn.api(auth)
        assertTrue(api.options().categories.isNotEmpty())
        assertEquals(listOf("Hannah Brückner"), api.searchOrcid("Hannah Brückner").map { it.name })
        // saveProfile's result carries counts: a paper total, and a map from each followed name to
        // its number of papers.
        val saved = api.saveProfile(auth.user.profile.copy(following = listOf(Followed("Ingrid Solberg"))))
        assertEquals(2, saved.papers)
        assertEquals(mapOf("Ingrid Solberg" to 3), saved.following)
        assertEquals("ready", api.rebuildProfile().profileStatus)
        // A wrong password is refused with a 403 and the server's message. The right password
        // deletes the account, after which the token reports signedOut.
        val wrong = refused { api.deleteAccount("not-it") }
        assertEquals("Wrong password" to 403, wrong.message to wrong.code)
        api.deleteAccount("secret123")
        assertTrue(refused { api.me() }.signedOut)
    }

    @Test
    fun admin() = runBlocking<Unit> {
        val admin = StandIn.api(StandIn.admin)
        val user = StandIn.signUp()
        assertTrue(admin.adminUsers().any { it.id == user.user.id && it.email == user.user.email })
        assertEquals(1, admin.setTier(user.user.id, 1).tier)
        // After setTier to 1, the user's own me() reports full as false.
        assertFalse(StandIn.api(user).me().full)
        assertTrue(admin.createInvite("for a colleague").isNotBlank())
        // A user who is not an admin gets a 403 when creating an invite.
        assertEquals(403, refused { StandIn.api(user).createInvite("mine") }.code)
    }

    @Test
    fun run() = runBlocking<Unit> {
        val api = StandIn.api(StandIn.signUp())
        api.startRun()
        val job = api.runStatus()
        // The status read right after startRun already shows the job done, with four papers, and
        // no longer active.
        assertEquals("done" to 4, job.state to job.papers)
        assertFalse(job.active)
    }

    @Test
    fun social() = runBlocking<Unit> {
        val (a, b, c) = List(3) { StandIn.signUp("Friend $it") }
        val (apiA, apiB, apiC) = listOf(a, b, c).map { StandIn.api(it) }
        apiA.requestFriend(b.user.email!!)
        apiA.requestFriend(c.user.email!!)
        // Outgoing requests are listed in the order they were sent.
        assertEquals(listOf(b.user.id, c.user.id), apiA.friends().outgoing.map { it.id })
        assertEquals(listOf(a.user.id), apiB.friends().incoming.map { it.id })
        assertEquals(listOf(a.user.id), apiB.acceptFriend(a.user.id).friends.map { it.id })
        // Declining the only request leaves an empty Friends.
        assertEquals(Friends(), apiC.declineFriend(a.user.id))
        // Only friends receive a recommendation.
        assertEquals(listOf(b.user.id), apiA.recommend("2612.04117", listOf(b.user.id, c.user.id)))
        apiA.recommend("2612.05023", listOf(b.user.id))
        val recs = apiB.recommendations()
        // Recommendations are listed newest first.
        assertEquals(listOf("2612.05023", "2612.04117"), recs.map { it.arxivId })
        // markSeen with ids marks only those recommendations; called with no argument, it marks
        // all of them.
        apiB.markSeen(listOf(recs[1].id))
        assertEquals(listOf(false, true), apiB.recommendations().map { it.seen })
        apiB.markSeen()
        assertEquals(listOf(true, true), apiB.recommendations().map { it.seen })
        assertEquals(Friends(), apiA.removeFriend(b.user.id))
    }

    @Test
    fun errors() = runBlocking<Unit> {
        val api = StandIn.api(StandIn.signUp())
        // A date with no digest gives a 404 with the server's detail, and it does not count as
        // signed out.
        val missing = refused { api.digest("2020-01-01") }
        assertEquals("No digest for 2020-01-01" to 404, missing.message to missing.code)
        assertFalse(missing.signedOut)
        // A stale token is reported as signedOut.
        assertTrue(refused { Api(ServerConfig(token = "stale")).library() }.signedOut)
        // arXiv's PDF, through the stand-in.
        val pdf = File(dir, "p.pdf")
        assertTrue(Api.downloadPdf("2612.04117", pdf))
        assertEquals("%PDF", pdf.readText().take(4))
        // A gateway: a 502 page has no detail, "cut" answers drop mid-body, and an HTML page in place of a PDF
        // is refused.
        val gateway = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // The reply depends on the path. Paths under /pdf/ and paths ending in "cut" answer
            // 200, and all others answer 502. A cut reply promises 99_999 bytes, sends only the
            // short body, then throws so the connection drops mid-body.
            createContext("/") { ex ->
                val path = ex.requestURI.path
                val body = "<html>Not ready</html>".toByteArray()
                val cut = path.endsWith("cut")
                // Only /pdf/cut claims to be a PDF, so it fails on the dropped body, while any
                // other /pdf/ path fails for being HTML.
                ex.responseHeaders.set("Content-Type", if (path == "/pdf/cut") "application/pdf" else "text/html")
                ex.sendResponseHeaders(if (path.startsWith("/pdf/") || cut) 200 else 502, if (cut) 99_999 else body.size.toLong())
                ex.responseBody.write(body)
                ex.responseBody.flush()
                if (cut) throw IOException("dropped") else ex.close()
            }
            start()
        }
        // The value is saved so the finally block can restore it; Api.downloadPdf takes its arXiv
        // base from this property.
        val arxiv = System.getProperty("norsalio.arxiv.url")
        try {
            val base = "http://127.0.0.1:${gateway.address.port}/"
            // A 502 with an HTML body has no detail, so the message is the generic one.
            assertEquals("Server error 502", refused { api.download("${base}audio/x.wav", File(dir, "x.wav")) }.message)
            assertThrows(IOException::class.java) { runBlocking { api.download("${base}cut", File(dir, "cut.wav")) } }
            System.setProperty("norsalio.arxiv.url", base)
            // A 200 carrying HTML in place of a PDF is refused.
            refused { Api.downloadPdf("2612.05023", File(dir, "q.pdf")) }
            assertThrows(IOException::class.java) { runBlocking { Api.downloadPdf("cut", File(dir, "cut.pdf")) } }
            // Only the whole PDF is on disk: no file or part of any failed download.
            assertEquals(listOf("p.pdf"), dir.list()!!.toList())
        } finally {
            // Restoring the property matters because it is JVM-wide and would otherwise redirect
            // later tests.
            System.setProperty("norsalio.arxiv.url", arxiv)
            gateway.stop(0)
        }
    }
}
