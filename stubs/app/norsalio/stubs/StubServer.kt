/*
 * A STAND-IN for the app's digest server and for arXiv, for runs and tests on this machine: the real
 * ones can't be had here. It serves every endpoint Api calls (and arXiv's /pdf/<id>) from in-memory state
 * plus a data folder: <date>.json digests, audio/<date>/<file> audio, pdf/<id with / as _>.pdf PDFs.
 * Where the real server runs an LLM, a TTS engine or a digest pipeline it does something plain instead:
 * answers are the paper's own sentences that share most words with the question, made audio is a
 * short silent WAV, a run finishes at once. It listens on 127.0.0.1 only.
 */
package app.norsalio.stubs

import app.norsalio.AdminUser
import app.norsalio.AdminUsers
import app.norsalio.AnswerPart
import app.norsalio.AskBody
import app.norsalio.AuthResponse
import app.norsalio.Choice
import app.norsalio.Digest
import app.norsalio.DigestDates
import app.norsalio.ErrorBody
import app.norsalio.FeedbackBody
import app.norsalio.ForgotBody
import app.norsalio.FriendRequestBody
import app.norsalio.Friends
import app.norsalio.InviteBody
import app.norsalio.InviteResponse
import app.norsalio.JobState
import app.norsalio.LibraryEntry
import app.norsalio.LibraryList
import app.norsalio.LoginBody
import app.norsalio.Me
import app.norsalio.Options
import app.norsalio.OrcidMatch
import app.norsalio.OrcidSearch
import app.norsalio.Paper
import app.norsalio.PasswordBody
import app.norsalio.Person
import app.norsalio.Profile
import app.norsalio.QaHistory
import app.norsalio.QaMessage
import app.norsalio.RecommendBody
import app.norsalio.RecommendResponse
import app.norsalio.Recommendation
import app.norsalio.Recommendations
import app.norsalio.ResetBody
import app.norsalio.SeenBody
import app.norsalio.SignupBody
import app.norsalio.TierBody
import app.norsalio.appJson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class StubServer(val dataDir: File, port: Int = 0) {
    /** "open" | "invite" | "closed"; options.signup reports it. */
    @Volatile var signup: String = "open"

    private val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private var pool: ExecutorService? = null
    val url: String get() = "http://127.0.0.1:${http.address.port}/"

    private class User(
        val id: Int, val email: String, var password: String, var profile: Profile,
        val isAdmin: Boolean, var tier: Int = 2, var profileStatus: String = "new",
    )
    private class Rec(val id: Int, val from: Int, val to: Int, val arxivId: String, val created: String, var seen: Boolean = false)
    private class Fail(val status: Int, val detail: String) : Exception(detail)
    // A reply is a body, a file, or server-sent events (each written as one "data:" line).
    private class Reply(
        val status: Int, val type: String, val bytes: ByteArray = ByteArray(0), val file: File? = null, val events: List<String>? = null,
    )

    private val users = mutableListOf<User>()
    private val tokens = mutableMapOf<String, Int>()
    private val resetCodes = mutableMapOf<String, String>()
    private val invites = mutableMapOf<String, String>()
    private val library = mutableMapOf<Int, LinkedHashMap<String, LibraryEntry>>()
    private val ratings = mutableMapOf<Int, MutableMap<String, String>>()
    private val qa = mutableMapOf<Pair<Int, String>, MutableList<QaMessage>>()
    private val friendships = mutableSetOf<Set<Int>>()
    // (from, to) pending friend requests
    private val requests = mutableSetOf<Pair<Int, Int>>()
    private val recs = mutableListOf<Rec>()
    // (date, arxivId) → audio file made by makeAudio, laid over the digest file's audio_url
    private val madeAudio = mutableMapOf<Pair<String, String>, String>()
    private var job = JobState()
    private var nextId = 1
    private val random = SecureRandom()

    init { http.createContext("/") { handle(it) } }

    fun start() {
        pool = Executors.newCachedThreadPool().also { http.executor = it }
        http.start()
    }

    fun stop() {
        http.stop(0)
        pool?.shutdownNow()
    }

    /** The last reset code sent to [email]: the tests' view of the e-mail this stand-in prints instead. */
    @Synchronized fun resetCode(email: String): String? = resetCodes[email.trim().lowercase()]

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val path = ex.requestURI.rawPath.trimStart('/')
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val body = ex.requestBody.readBytes().decodeToString()
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
            synchronized(this) { route(ex.requestMethod, URLDecoder.decode(path, "UTF-8"), query, body, token) }
        } catch (f: Fail) {
            json(ErrorBody(f.detail), f.status)
        } catch (e: SerializationException) {
            json(ErrorBody("Malformed request: ${e.message}"), 400)
        } catch (e: IllegalArgumentException) {
            json(ErrorBody("Malformed request: ${e.message}"), 400)
        } catch (e: Exception) {
            e.printStackTrace()
            json(ErrorBody("Stand-in server error: $e"), 500)
        }
        ex.responseHeaders.set("Content-Type", reply.type)
        ex.responseBody.use { out ->
            when {
                reply.events != null -> {
                    // 0 = chunked: each event is flushed on its own, as a stream.
                    ex.sendResponseHeaders(reply.status, 0)
                    for (e in reply.events) {
                        out.write("data: $e\n\n".toByteArray())
                        out.flush()
                        Thread.sleep(15)
                    }
                }
                reply.file != null -> {
                    ex.sendResponseHeaders(reply.status, reply.file.length())
                    reply.file.inputStream().use { it.copyTo(out) }
                }
                else -> {
                    ex.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
                    out.write(reply.bytes)
                }
            }
        }
    }

    private fun route(method: String, path: String, query: Map<String, String>, body: String, token: String): Reply {
        fun user() = users.firstOrNull { it.id == tokens[token] } ?: throw Fail(401, "Please sign in")
        fun match(re: String) = Regex(re).matchEntire(path)?.groupValues
        var m: List<String>? = null
        return when {
            // --- arXiv ---
            method == "GET" && match("pdf/(.+)").also { m = it } != null -> {
                // Unlike arXiv, which serves the PDF of any paper it holds, this stub serves only
                // a file already in the data folder's pdf/ directory, and answers 404 for any
                // other id. The id is turned into a file name by dropping a trailing .pdf and
                // replacing each / with _, so GET pdf/astro-ph/0601001.pdf reads
                // pdf/astro-ph_0601001.pdf.
                val f = File(dataDir, "pdf/${m!![1].removeSuffix(".pdf").replace('/', '_')}.pdf")
                if (!f.isFile) throw Fail(404, "No PDF for ${m[1]}")
                Reply(200, "application/pdf", file = f)
            }
            // --- auth ---
            method == "POST" && path == "auth/signup" -> signUp(appJson.decodeFromString(body))
            method == "POST" && path == "auth/login" -> {
                val b = appJson.decodeFromString<LoginBody>(body)
                val u = users.firstOrNull { it.email == b.email.trim().lowercase() && it.password == b.password }
                    ?: throw Fail(400, "Wrong e-mail or password")
                json(session(u))
            }
            method == "POST" && path == "auth/forgot" -> {
                val email = appJson.decodeFromString<ForgotBody>(body).email.trim().lowercase()
                // Unknown addresses get the same reply, so the form doesn't tell who has an account.
                if (users.any { it.email == email }) {
                    val code = (100000 + random.nextInt(900000)).toString()
                    resetCodes[email] = code
                    println("[stub e-mail] password reset code for $email: $code")
                }
                ok()
            }
            method == "POST" && path == "auth/reset" -> {
                val b = appJson.decodeFromString<ResetBody>(body)
                val email = b.email.trim().lowercase()
                if (resetCodes[email] == null || resetCodes[email] != b.code.trim()) throw Fail(400, "That reset code is not valid")
                checkPassword(b.password)
                val u = users.first { it.email == email }
                resetCodes.remove(email)
                u.password = b.password
                json(session(u))
            }
            method == "POST" && path == "auth/logout" -> { user(); tokens.remove(token); ok() }
            method == "GET" && path == "options" -> json(options())
            // --- me ---
            method == "GET" && path == "me" -> json(me(user()))
            method == "PUT" && path == "me/profile" -> {
                val u = user()
                u.profile = appJson.decodeFromString(body)
                u.profileStatus = "ready"
                json(me(u))
            }
            method == "POST" && path == "me/profile/rebuild" -> json(me(user().also { it.profileStatus = "ready" }))
            method == "DELETE" && path == "me" -> {
                val u = user()
                if (appJson.decodeFromString<PasswordBody>(body).password != u.password) throw Fail(403, "Wrong password")
                deleteUser(u)
                ok()
            }
            method == "GET" && path == "orcid/search" -> json(searchOrcid(query["name"].orEmpty()))
            // --- admin ---
            method == "GET" && path == "admin/users" -> { admin(user()); json(AdminUsers(users.map { adminUser(it) })) }
            method == "PUT" && match("admin/users/(\\d+)/tier").also { m = it } != null -> {
                admin(user())
                val u = users.firstOrNull { it.id == m!![1].toInt() } ?: throw Fail(404, "No such user")
                u.tier = appJson.decodeFromString<TierBody>(body).tier
                json(adminUser(u))
            }
            method == "POST" && path == "admin/invites" -> {
                admin(user())
                val code = hex(4)
                invites[code] = appJson.decodeFromString<InviteBody>(body).note
                json(InviteResponse(code))
            }
            // --- digests and runs ---
            method == "GET" && path == "digests" -> { user(); json(DigestDates(dates())) }
            method == "GET" && path == "digest/latest" ->
                json(served(digest(dates().firstOrNull() ?: throw Fail(404, "No digest yet")), user()))
            method == "GET" && match("digest/(\\d{4}-\\d{2}-\\d{2})").also { m = it } != null ->
                json(served(digest(m!![1]), user()))
            method == "POST" && path == "run" -> {
                user()
                val papers = dates().firstOrNull()?.let { digest(it).papers.size } ?: 0
                job = JobState("done", papers = papers, finished = Instant.now().toString())
                ok()
            }
            method == "GET" && path == "run" -> { user(); json(job) }
            method == "POST" && match("audio/([^/]+)/(.+)/make").also { m = it } != null -> {
                user()
                val (date, id) = m!![1] to m[2]
                paperIn(digest(date), id)
                val name = id.replace('/', '_') + ".wav"
                File(dataDir, "audio/$date").mkdirs()
                File(dataDir, "audio/$date/$name").writeBytes(silentWav())
                madeAudio[date to id] = name
                ok()
            }
            method == "GET" && match("audio/([^/]+)/([^/]+)").also { m = it } != null -> {
                user()
                val f = File(dataDir, "audio/${m!![1]}/${m[2]}")
                if (!f.isFile || m[1].startsWith(".") || m[2].startsWith(".")) throw Fail(404, "No such audio")
                Reply(200, if (f.extension == "mp3") "audio/mpeg" else "audio/wav", file = f)
            }
            // --- library ---
            method == "GET" && path == "library" -> json(LibraryList(library[user().id].orEmpty().values.reversed()))
            method == "PUT" && match("library/(.+)").also { m = it } != null -> {
                val u = user()
                val id = m!![1]
                val (date, p) = findPaper(id)
                val shelf = library.getOrPut(u.id) { LinkedHashMap() }
                var entry = shelf[id] ?: LibraryEntry(
                    id, LocalDate.now().toString(), p.title, p.authors, p.abstractText, p.titleRich, p.abstractRich,
                    p.url.ifBlank { "https://arxiv.org/abs/$id" }, date, p.summary,
                )
                // {} only adds; {"notes": …} also sets the note.
                appJson.decodeFromString<JsonObject>(body.ifBlank { "{}" })["notes"]?.jsonPrimitive?.contentOrNull
                    ?.let { entry = entry.copy(notes = it) }
                shelf[id] = entry
                json(entry)
            }
            method == "DELETE" && match("library/(.+)").also { m = it } != null -> { library[user().id]?.remove(m!![1]); ok() }
            // --- one paper ---
            method == "POST" && match("papers/(.+)/ask").also { m = it } != null -> ask(user(), m!![1], appJson.decodeFromString(body))
            method == "GET" && match("papers/(.+)/qa").also { m = it } != null -> {
                val u = user()
                findPaper(m!![1])
                json(QaHistory(qa[u.id to m[1]].orEmpty()))
            }
            method == "POST" && match("papers/(.+)/feedback").also { m = it } != null -> {
                val u = user()
                findPaper(m!![1])
                val rating = appJson.decodeFromString<FeedbackBody>(body).rating
                val mine = ratings.getOrPut(u.id) { mutableMapOf() }
                if (rating.isBlank()) mine.remove(m[1]) else mine[m[1]] = rating
                ok()
            }
            method == "POST" && match("papers/(.+)/recommend").also { m = it } != null -> {
                val u = user()
                findPaper(m!![1])
                // Only friends receive it; other ids are dropped, and the reply says who got it.
                val sent = appJson.decodeFromString<RecommendBody>(body).to.distinct().filter { setOf(u.id, it) in friendships }
                sent.forEach { recs += Rec(nextId++, u.id, it, m[1], Instant.now().toString()) }
                json(RecommendResponse(sent))
            }
            // --- friends ---
            method == "GET" && path == "friends" -> json(friends(user()))
            method == "POST" && path == "friends/requests" -> {
                val u = user()
                val email = appJson.decodeFromString<FriendRequestBody>(body).email.trim().lowercase()
                val other = users.firstOrNull { it.email == email } ?: throw Fail(404, "No account uses that e-mail")
                when {
                    other.id == u.id -> throw Fail(400, "That's your own e-mail")
                    setOf(u.id, other.id) in friendships -> throw Fail(409, "You're already friends")
                    // A request crossing theirs makes the friendship at once.
                    requests.remove(other.id to u.id) -> friendships += setOf(u.id, other.id)
                    else -> requests += u.id to other.id
                }
                json(friends(u))
            }
            method == "POST" && match("friends/(\\d+)/(accept|decline)").also { m = it } != null -> {
                val u = user()
                if (!requests.remove(m!![1].toInt() to u.id)) throw Fail(404, "No such friend request")
                if (m[2] == "accept") friendships += setOf(u.id, m[1].toInt())
                json(friends(u))
            }
            method == "DELETE" && match("friends/(\\d+)").also { m = it } != null -> {
                val u = user()
                val other = m!![1].toInt()
                // Removes a friend, or withdraws an outgoing request.
                if (!friendships.remove(setOf(u.id, other)) && !requests.remove(u.id to other))
                    throw Fail(404, "Not a friend or a pending request")
                json(friends(u))
            }
            method == "GET" && path == "recommendations" -> {
                val u = user()
                json(Recommendations(recs.filter { it.to == u.id }.reversed().map { recommendation(it) }))
            }
            method == "POST" && path == "recommendations/seen" -> {
                val u = user()
                val ids = appJson.decodeFromString<SeenBody>(body).ids
                recs.filter { it.to == u.id && (ids == null || it.id in ids) }.forEach { it.seen = true }
                ok()
            }
            else -> throw Fail(404, "Not found: $method /$path")
        }
    }

    private fun signUp(b: SignupBody): Reply {
        val email = b.email.trim().lowercase()
        if (signup == "closed") throw Fail(403, "Sign-up is closed on this server")
        // The first account becomes the admin; in invite mode it needs no code, as no admin exists yet to make one.
        if (signup == "invite" && users.isNotEmpty()) {
            if (b.invite.isBlank()) throw Fail(403, "An invite code is needed to sign up")
            if (invites.remove(b.invite.trim()) == null) throw Fail(403, "That invite code is not valid or was already used")
        }
        if ('@' !in email) throw Fail(400, "Please enter a valid e-mail address")
        checkPassword(b.password)
        if (users.any { it.email == email }) throw Fail(409, "An account with this e-mail already exists")
        val u = User(nextId++, email, b.password, Profile(name = b.name.trim()), isAdmin = users.isEmpty())
        users += u
        return json(session(u))
    }

    private fun checkPassword(password: String) {
        if (password.length < 6) throw Fail(400, "The password needs at least 6 characters")
    }

    private fun session(u: User): AuthResponse = AuthResponse(hex(16).also { tokens[it] = u.id }, me(u))

    private fun deleteUser(u: User) {
        users.remove(u)
        tokens.values.removeAll { it == u.id }
        library.remove(u.id)
        ratings.remove(u.id)
        qa.keys.removeAll { it.first == u.id }
        friendships.removeAll { u.id in it }
        requests.removeAll { it.first == u.id || it.second == u.id }
        recs.removeAll { it.from == u.id || it.to == u.id }
    }

    private fun admin(u: User) { if (!u.isAdmin) throw Fail(403, "Only an admin may do this") }

    private fun adminUser(u: User) = AdminUser(u.id, u.email, u.profile.name, u.tier, u.isAdmin, u.profileStatus)

    private fun person(id: Int) = users.first { it.id == id }.let { Person(it.id, it.profile.name, it.email) }

    private fun me(u: User): Me {
        val papers = allPapers()
        // Papers in the data folder's digests that [name] authored.
        fun authored(name: String) = papers.count { p -> p.authors.any { it.equals(name.trim(), ignoreCase = true) } }
        return Me(
            u.id, u.email, u.isAdmin, u.profile, u.profileStatus,
            papers = if (u.profile.name.isBlank()) 0 else authored(u.profile.name),
            following = u.profile.following.filter { it.name.isNotBlank() }.associate { it.name to authored(it.name) },
            jobs = mapOf("digest" to job),
            tier = u.tier,
            friendRequests = requests.count { it.second == u.id },
            unseenRecommendations = recs.count { it.to == u.id && !it.seen },
        )
    }

    private fun options() = Options(
        signup = signup,
        voices = listOf(Choice("en-GB-female", "British English, female"), Choice("en-US-male", "American English, male")),
        categories = listOf(
            Choice("astro-ph.CO", "Cosmology and Nongalactic Astrophysics"),
            Choice("astro-ph.EP", "Earth and Planetary Astrophysics"),
            Choice("astro-ph.GA", "Astrophysics of Galaxies"),
            Choice("astro-ph.HE", "High Energy Astrophysical Phenomena"),
            Choice("astro-ph.IM", "Instrumentation and Methods for Astrophysics"),
            Choice("astro-ph.SR", "Solar and Stellar Astrophysics"),
        ),
        defaultCategories = listOf("astro-ph.GA"),
    )

    /** Authors in the digests whose names hold every word of [name]. */
    private fun searchOrcid(name: String): OrcidSearch {
        val words = name.lowercase().split(Regex("\\s+")).filter { it.isNotBlank() }
        if (words.isEmpty()) return OrcidSearch()
        val byAuthor = linkedMapOf<String, MutableList<String>>()
        for (date in dates()) for (p in digest(date).papers) for (a in p.authors)
            if (words.all { it in a.lowercase() }) byAuthor.getOrPut(a) { mutableListOf() } += date
        // A made-up ORCID iD, the same for the same name each time: this stand-in has no ORCID registry.
        fun orcid(author: String) =
            "%016d".format(Math.floorMod(author.lowercase().hashCode().toLong() * 2654435761L, 10_000_000_000_000_000L))
                .chunked(4).joinToString("-")
        return OrcidSearch(byAuthor.map { (a, days) -> OrcidMatch(orcid(a), a, emptyList(), days.size, days.max()) })
    }

    private fun friends(u: User) = Friends(
        friendships.filter { u.id in it }.map { f -> person(f.first { it != u.id }) },
        requests.filter { it.second == u.id }.map { person(it.first) },
        requests.filter { it.first == u.id }.map { person(it.second) },
    )

    private fun recommendation(r: Rec): Recommendation {
        val (date, p) = runCatching { findPaper(r.arxivId) }.getOrNull() ?: (null to null)
        return Recommendation(
            r.id, r.arxivId, person(r.from), r.created, r.seen, date,
            p?.title.orEmpty(), p?.authors.orEmpty(), p?.abstractText.orEmpty(), p?.titleRich.orEmpty(),
            p?.abstractRich.orEmpty(), p?.url?.ifBlank { null } ?: "https://arxiv.org/abs/${r.arxivId}",
        )
    }

    private fun ask(u: User, arxivId: String, b: AskBody): Reply {
        val p = findPaper(arxivId).second
        val answer = answer(p, b.question)
        qa.getOrPut(u.id to arxivId) { mutableListOf() }.apply {
            add(QaMessage("user", b.question, Instant.now().toString()))
            add(QaMessage("assistant", answer, Instant.now().toString()))
        }
        return when {
            b.mode == "later" -> ok()
            b.speech -> Reply(200, "text/event-stream", events = listOf(
                wire.encodeToString(AnswerPart(answer, answer.split(Regex("(?<=[.!?])\\s+")).first())),
            ))
            // A few words a chunk; each chunk keeps its leading space, which the client preserves.
            else -> Reply(
                200, "text/event-stream",
                events = Regex("\\s*\\S+").findAll(answer).map { it.value }.chunked(4).map { it.joinToString("") }.toList(),
            )
        }
    }

    /** The sentences of the paper's summary and abstract that share most words with [question]. */
    private fun answer(p: Paper, question: String): String {
        fun words(s: String) = Regex("[a-z0-9]+").findAll(s.lowercase()).map { it.value }.filter { it.length > 2 && it !in STOP }.toSet()
        val asked = words(question)
        val sentences = (p.summary + " " + p.abstractText).replace(Regex("<[^>]+>|\\s+"), " ").trim()
            .split(Regex("(?<=[.!?])\\s+")).filter { it.isNotBlank() }.distinct()
        if (sentences.isEmpty()) return "This paper has no summary or abstract to answer from."
        val scored = sentences.map { s -> s to words(s).count { it in asked } }
        val best = scored.filter { it.second > 0 }.sortedByDescending { it.second }.take(2).map { it.first }.toSet()
        if (best.isEmpty()) return "The paper doesn't address that directly. In short: ${sentences.first()}"
        return sentences.filter { it in best }.joinToString(" ")
    }

    // --- digests on disk ---

    private fun dates(): List<String> = dataDir.listFiles().orEmpty()
        .map { it.name }.filter { Regex("\\d{4}-\\d{2}-\\d{2}\\.json").matches(it) }.map { it.removeSuffix(".json") }.sortedDescending()

    private fun digest(date: String): Digest {
        val f = File(dataDir, "$date.json")
        if (!f.isFile) throw Fail(404, "No digest for $date")
        return appJson.decodeFromString(f.readText())
    }

    private fun allPapers(): List<Paper> = dates().flatMap { digest(it).papers }.distinctBy { it.arxivId }

    /** The newest digest date holding [arxivId], with the paper. */
    private fun findPaper(arxivId: String): Pair<String, Paper> {
        for (date in dates()) digest(date).papers.firstOrNull { it.arxivId == arxivId }?.let { return date to it }
        throw Fail(404, "No paper $arxivId in the digests")
    }

    private fun paperIn(d: Digest, arxivId: String) =
        d.papers.firstOrNull { it.arxivId == arxivId } ?: throw Fail(404, "No paper $arxivId in the digest of ${d.date}")

    /** The digest as [u] sees it: absolute audio URLs and their own ratings. */
    private fun served(d: Digest, u: User): Digest {
        fun abs(file: String?) =
            file?.let { if (it.startsWith("http://") || it.startsWith("https://")) it else "${url}audio/${d.date}/${it.trimStart('/')}" }
        return d.copy(
            briefingAudioUrl = abs(d.briefingAudioUrl),
            papers = d.papers.map { p ->
                p.copy(audioUrl = abs(madeAudio[d.date to p.arxivId] ?: p.audioUrl), myRating = ratings[u.id]?.get(p.arxivId))
            },
        )
    }

    // --- small helpers ---

    private inline fun <reified T> json(value: T, status: Int = 200) =
        Reply(status, "application/json", wire.encodeToString(value).toByteArray())

    private fun ok() = Reply(200, "application/json", "{}".toByteArray())

    private fun hex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    /** One second of 8 kHz 16-bit mono silence. */
    private fun silentWav(): ByteArray {
        val data = 8000 * 2
        return ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + data); put("WAVE".toByteArray())
            put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(1); putInt(8000); putInt(16000); putShort(2); putShort(16)
            put("data".toByteArray()); putInt(data)
        }.array()
    }

    private companion object {
        // The app's Json, writing every field as a server does (not only those that differ from the defaults).
        val wire = Json(appJson) { encodeDefaults = true }
        // Words too common to tell sentences apart.
        val STOP = setOf(
            "the", "and", "for", "are", "what", "how", "why", "does", "did", "this", "that", "with", "from", "its", "was",
            "were", "which", "who", "about", "paper", "they", "their", "can", "into", "than", "has", "have",
        )
    }
}

/** Starts the stand-in: --data DIR (default stubs/data) --port N (default 8000) --signup open|invite|closed. */
fun main(args: Array<String>) {
    val opts = args.toList().chunked(2).filter { it.size == 2 }.associate { it[0] to it[1] }
    val server = StubServer(File(opts["--data"] ?: "stubs/data"), opts["--port"]?.toInt() ?: 8000)
    opts["--signup"]?.let { server.signup = it }
    server.start()
    println("Stand-in digest server and arXiv at ${server.url} (data ${server.dataDir.absolutePath}, signup ${server.signup})")
}
