package app.norsalio

import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/** Thin client for the digest server's HTTP endpoints. */
class Api(internal val config: ServerConfig) {

    internal fun request(path: String): Request.Builder {
        // The base and path are joined with no separator, so config.base must end with '/'.
        // Leading slashes are stripped, so "/run" and "run" both give base + "run".
        val b = Request.Builder().url("${config.base}${path.trimStart('/')}")
        // A blank token sends no Authorization header, so the request goes out unauthenticated.
        if (config.token.isNotBlank()) b.header("Authorization", "Bearer ${config.token}")
        return b
    }

    internal fun check(resp: Response): Response {
        if (!resp.isSuccessful) {
            // Reads the error body before closing the response. The status code is still read
            // afterwards, since it does not depend on the open body.
            val body = resp.body?.string().orEmpty()
            resp.close()
            // A non-JSON body, or one without a detail field, leaves detail null and falls through
            // to the generic message, e.g. "Server error 502".
            val detail = runCatching { appJson.decodeFromString(ErrorBody.serializer(), body).detail }.getOrNull()
            throw ApiException(detail?.takeIf { it.isNotBlank() } ?: "Server error ${resp.code}", resp.code)
        }
        return resp
    }

    private suspend fun send(path: String, method: String, json: String?): String = withContext(Dispatchers.IO) {
        // A null json means the request has no body at all, as removeFromLibrary and removeFriend
        // use for DELETE.
        val body = json?.toRequestBody(JSON)
        // use closes the response even if reading the body throws.
        check(http.newCall(request(path).method(method, body).build()).execute()).use { it.body!!.string() }
    }

    private suspend fun getText(path: String): String = withContext(Dispatchers.IO) {
        check(http.newCall(request(path).build()).execute()).use { it.body!!.string() }
    }

    private suspend fun postJson(path: String, json: String): String = withContext(Dispatchers.IO) {
        check(http.newCall(request(path).post(json.toRequestBody(JSON)).build()).execute()).use { it.body!!.string() }
    }

    /** Current digest only (the newest date). */
    suspend fun latestDigest(): Digest =
        appJson.decodeFromString(Digest.serializer(), getText("digest/latest"))

    /** Ask the server to build a paper's audio now. */
    suspend fun makeAudio(date: String, arxivId: String) {
        // OkHttp rejects a POST without a body, so endpoints with no payload send an empty JSON
        // object.
        postJson("audio/$date/$arxivId/make", "{}")
    }

    // --- Archive ---

    /** A specific day's digest. */
    suspend fun digest(date: String): Digest =
        appJson.decodeFromString(Digest.serializer(), getText("digest/$date"))

    /** Every date that has a digest. */
    suspend fun digestDates(): List<String> =
        appJson.decodeFromString(DigestDates.serializer(), getText("digests")).dates

    // --- Library: papers the user saved for later ---

    suspend fun library(): List<LibraryEntry> =
        appJson.decodeFromString(LibraryList.serializer(), getText("library")).papers

    /** Save a paper to the library by its id. */
    suspend fun saveToLibrary(arxivId: String): LibraryEntry =
        appJson.decodeFromString(LibraryEntry.serializer(), send("library/$arxivId", "PUT", "{}"))

    /** Set a paper's note. */
    suspend fun setNotes(arxivId: String, notes: String): LibraryEntry =
        appJson.decodeFromString(
            LibraryEntry.serializer(),
            send("library/$arxivId", "PUT", appJson.encodeToString(NotesBody.serializer(), NotesBody(notes))),
        )

    suspend fun removeFromLibrary(arxivId: String) { send("library/$arxivId", "DELETE", null) }

    /** Ask a streaming question about a paper; emits the answer as it arrives. */
    fun askStream(arxivId: String, question: String): Flow<String> = flow {
        val body = appJson.encodeToString(AskBody.serializer(), AskBody(question, "stream"))
        // check runs before anything is emitted, so an HTTP error fails the flow with ApiException
        // and no partial answer is produced.
        check(http.newCall(request("papers/$arxivId/ask").post(body.toRequestBody(JSON)).build()).execute()).use { resp ->
            val source = resp.body!!.source()
            while (true) {
                // This blocks until a full line or end of stream arrives. A null line means the
                // server closed the stream, which ends the flow normally.
                val line = source.readUtf8Line() ?: break
                // Server-sent event lines carry their payload after "data:"
                if (line.startsWith("data:")) emit(line.removePrefix("data:").removePrefix(" "))
            }
        }
    }.flowOn(Dispatchers.IO)

    /** Ask a question about a paper, streamed as answer parts. */
    fun askSpeech(arxivId: String, question: String): Flow<AnswerPart> = flow {
        val body = appJson.encodeToString(AskBody.serializer(), AskBody(question, "stream", true))
        check(http.newCall(request("papers/$arxivId/ask").post(body.toRequestBody(JSON)).build()).execute()).use { resp ->
            val source = resp.body!!.source()
            while (true) {
                val line = source.readUtf8Line() ?: break
                if (line.startsWith("data:")) {
                    // Each data line must hold one complete AnswerPart object. A malformed line
                    // throws and ends the flow. Trimming is safe here because surrounding
                    // whitespace carries no meaning in JSON, unlike the raw text in askStream.
                    emit(appJson.decodeFromString(AnswerPart.serializer(), line.removePrefix("data:").trim()))
                }
            }
        }
    }.flowOn(Dispatchers.IO)

    /** Ask a question to be answered later. */
    suspend fun askLater(arxivId: String, question: String) {
        // This is the same endpoint as askStream and askSpeech, but with "later" as the second
        // AskBody argument, and the reply body is discarded.
        postJson("papers/$arxivId/ask", appJson.encodeToString(AskBody.serializer(), AskBody(question, "later")))
    }

    suspend fun history(arxivId: String): List<QaMessage> =
        appJson.decodeFromString(QaHistory.serializer(), getText("papers/$arxivId/qa")).messages

    /** Rate a paper. */
    suspend fun feedback(arxivId: String, rating: String) {
        postJson("papers/$arxivId/feedback", appJson.encodeToString(FeedbackBody.serializer(), FeedbackBody(rating)))
    }

    /** Start a digest run. Poll [runStatus] to track it. */
    suspend fun startRun() { postJson("run", "{}") }

    /** Status of the current or last run. */
    suspend fun runStatus(): JobState = appJson.decodeFromString(JobState.serializer(), getText("run"))

    /** Server options. */
    suspend fun options(): Options = appJson.decodeFromString(Options.serializer(), getText("options"))

    // --- Auth ---

    suspend fun signUp(body: SignupBody): AuthResponse =
        appJson.decodeFromString(AuthResponse.serializer(), postJson("auth/signup", appJson.encodeToString(SignupBody.serializer(), body)))

    suspend fun logIn(body: LoginBody): AuthResponse =
        appJson.decodeFromString(AuthResponse.serializer(), postJson("auth/login", appJson.encodeToString(LoginBody.serializer(), body)))

    /** Start a password reset for [email]. */
    suspend fun forgotPassword(email: String) {
        postJson("auth/forgot", appJson.encodeToString(ForgotBody.serializer(), ForgotBody(email)))
    }

    /** Finish a password reset; returns a session. */
    suspend fun resetPassword(body: ResetBody): AuthResponse =
        appJson.decodeFromString(AuthResponse.serializer(), postJson("auth/reset", appJson.encodeToString(ResetBody.serializer(), body)))

    /** Log out this session. */
    suspend fun logOut() { postJson("auth/logout", "{}") }

    /** The signed-in user. */
    suspend fun me(): Me = appJson.decodeFromString(Me.serializer(), getText("me"))

    /** Search ORCID matches for a name. */
    suspend fun searchOrcid(name: String): List<OrcidMatch> =
        appJson.decodeFromString(
            OrcidSearch.serializer(),
            getText("orcid/search?name=${URLEncoder.encode(name, "UTF-8")}"),
        ).results

    /** Save the research profile. */
    suspend fun saveProfile(profile: Profile): Me =
        appJson.decodeFromString(
            Me.serializer(),
            send("me/profile", "PUT", appJson.encodeToString(Profile.serializer(), profile)),
        )

    /** Rebuild the research profile. */
    suspend fun rebuildProfile(): Me =
        appJson.decodeFromString(Me.serializer(), postJson("me/profile/rebuild", "{}"))

    /** Delete the account; needs the password. */
    suspend fun deleteAccount(password: String) {
        // This DELETE carries a JSON body with the password, unlike the other DELETE calls.
        send("me", "DELETE", appJson.encodeToString(PasswordBody.serializer(), PasswordBody(password)))
    }

    // --- Admin ---

    /** All users. */
    suspend fun adminUsers(): List<AdminUser> =
        appJson.decodeFromString(AdminUsers.serializer(), getText("admin/users")).users

    /** Change a user's tier. */
    suspend fun setTier(userId: Int, tier: Int): AdminUser =
        appJson.decodeFromString(
            AdminUser.serializer(),
            send("admin/users/$userId/tier", "PUT", appJson.encodeToString(TierBody.serializer(), TierBody(tier))),
        )

    /** Create a signup invite; returns its code. */
    suspend fun createInvite(note: String): String =
        appJson.decodeFromString(
            InviteResponse.serializer(),
            postJson("admin/invites", appJson.encodeToString(InviteBody.serializer(), InviteBody(note))),
        ).code

    // --- Social: friends and recommended papers ---

    /** Your friends and friend requests. */
    suspend fun friends(): Friends = appJson.decodeFromString(Friends.serializer(), getText("friends"))

    /** Send a friend request by e-mail. */
    suspend fun requestFriend(email: String) {
        postJson("friends/requests", appJson.encodeToString(FriendRequestBody.serializer(), FriendRequestBody(email)))
    }

    /** Accept an incoming friend request. */
    suspend fun acceptFriend(id: Int): Friends =
        appJson.decodeFromString(Friends.serializer(), postJson("friends/$id/accept", "{}"))

    suspend fun declineFriend(id: Int): Friends =
        appJson.decodeFromString(Friends.serializer(), postJson("friends/$id/decline", "{}"))

    /** Remove a friend. */
    suspend fun removeFriend(id: Int): Friends =
        appJson.decodeFromString(Friends.serializer(), send("friends/$id", "DELETE", null))

    /** Recommend a paper to friends. Returns the ids it was sent to. */
    suspend fun recommend(arxivId: String, to: List<Int>): List<Int> =
        appJson.decodeFromString(
            RecommendResponse.serializer(),
            postJson("papers/$arxivId/recommend", appJson.encodeToString(RecommendBody.serializer(), RecommendBody(to))),
        ).sentTo

    /** Papers friends recommended. */
    suspend fun recommendations(): List<Recommendation> =
        appJson.decodeFromString(Recommendations.serializer(), getText("recommendations")).papers

    /** Mark recommendations as seen, optionally only [ids]. */
    suspend fun markSeen(ids: List<Int>? = null) {
        // A null ids is passed through as is in SeenBody, which per the doc comment marks every
        // recommendation as seen.
        postJson("recommendations/seen", appJson.encodeToString(SeenBody.serializer(), SeenBody(ids)))
    }

    companion object {
        internal val JSON = "application/json".toMediaType()
        /**
         * One client is shared by every Api instance. The read timeout applies to each read, not
         * the whole call, so a streamed answer can run longer overall as long as each chunk
         * arrives within 180 s.
         */
        internal val http = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(180, TimeUnit.SECONDS)
            .build()
    }
}
