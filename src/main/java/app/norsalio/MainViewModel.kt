package app.norsalio

import android.app.Application
import android.content.ComponentName
import android.os.Build
import android.os.Bundle
import android.speech.tts.TextToSpeech
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The app's state and every call the screens make: account, digest, library, friends, Q&A and the player. */
class MainViewModel(app: Application) : AndroidViewModel(app) {
    /** Names this phone to the server when signing in. */
    val device: String = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
    private val settings = Settings(app)
    val repo = Repository(app)
    val shelf = PaperLibrary(app)

    /** The stored settings; null until first read. */
    val config: StateFlow<ServerConfig?> = settings.flow.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private val _me = MutableStateFlow<Me?>(null)
    val me: StateFlow<Me?> = _me
    private val _options = MutableStateFlow<Options?>(null)
    val options: StateFlow<Options?> = _options
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy
    private val _syncing = MutableStateFlow(false)
    val syncing: StateFlow<Boolean> = _syncing
    private val _dates = MutableStateFlow<List<String>>(emptyList())
    val dates: StateFlow<List<String>> = _dates
    private val _digest = MutableStateFlow<Digest?>(null)
    val digest: StateFlow<Digest?> = _digest
    private val _friends = MutableStateFlow(Friends())
    val friends: StateFlow<Friends> = _friends
    private val _recommendations = MutableStateFlow<List<Recommendation>>(emptyList())
    val recommendations: StateFlow<List<Recommendation>> = _recommendations
    internal val _library = MutableStateFlow<List<LibraryEntry>>(emptyList())
    val library: StateFlow<List<LibraryEntry>> = _library
    internal val _libraryPdfs = MutableStateFlow<Set<String>>(emptySet())
    val libraryPdfs: StateFlow<Set<String>> = _libraryPdfs
    private val _fetching = MutableStateFlow<Set<String>>(emptySet())
    /** Papers whose PDF is being downloaded. */
    val fetching: StateFlow<Set<String>> = _fetching
    private val _answer = MutableStateFlow<LiveAnswer?>(null)
    val answer: StateFlow<LiveAnswer?> = _answer
    private val _history = MutableStateFlow<List<QaMessage>>(emptyList())
    val history: StateFlow<List<QaMessage>> = _history
    private val _storage = MutableStateFlow<Storage?>(null)
    val storage: StateFlow<Storage?> = _storage
    private val _player = MutableStateFlow<PlayerUi?>(null)
    val player: StateFlow<PlayerUi?> = _player
    private val _sheet = MutableStateFlow(false)
    /** True while the big player sheet is open. */
    val sheet: StateFlow<Boolean> = _sheet

    private val _messages = Channel<String>(Channel.BUFFERED)
    /** Messages for the snackbar, each shown once. */
    val messages: Flow<String> = _messages.receiveAsFlow()
    private val _openedDigest = Channel<Unit>(Channel.CONFLATED)
    /** Fires when a screen asks to go back to the digest (a recommendation's feed). */
    val openedDigest: Flow<Unit> = _openedDigest.receiveAsFlow()

    private var running = 0
    // What the player was last asked to play: "papers", "briefing" or "article".
    private var source: String? = null
    private var controllerFuture: ListenableFuture<MediaController>? = null
    private var tts: TextToSpeech? = null
    private var ttsReady = false
    private val toSay = mutableListOf<String>()

    init {
        viewModelScope.launch { if (settings.get().isSet) start() }
    }

    /** Shows what is on the phone at once, then brings it up to date. */
    private fun start() {
        _dates.value = repo.dates()
        _digest.value = repo.cached()
        // The library shown offline is the last signed-in person's own.
        shelf.user?.let { showCachedLibrary(it) }
        refresh()
    }

    private fun showCachedLibrary(user: Int) {
        val entries = shelf.cached(user)
        _library.value = entries
        _libraryPdfs.value = shelf.pdfIds(user, entries)
    }

    fun showMessage(text: String) {
        _messages.trySend(text)
    }

    /**
     * Runs [block] with busy set; a failure becomes a message ([onError] when given), and a 401
     * signs the user out.
     */
    private fun call(onError: ((String) -> Unit)? = null, block: suspend () -> Unit) = viewModelScope.launch {
        _busy.value = ++running > 0
        try {
            block()
        } catch (e: ApiException) {
            if (e.signedOut) endSession()
            (onError ?: ::showMessage)(e.message ?: "Server error ${e.code}")
        } catch (e: IOException) {
            (onError ?: ::showMessage)("Can't reach the server (${e.message})")
        } catch (e: IllegalArgumentException) {
            (onError ?: ::showMessage)(e.message ?: "Something went wrong")
        } finally {
            _busy.value = --running > 0
        }
    }

    private suspend fun api() = Api(settings.get())

    // --- Account ---

    fun loadOptions() = call { _options.value = Api(ServerConfig()).options() }

    fun signIn(email: String, password: String) = call {
        signedIn(SignInCall(email, password, this)(), email)
    }

    fun signUp(email: String, password: String, name: String, invite: String) = call {
        signedIn(SignUpCall(email, password, name, invite, this)(), email)
    }

    /** Asks the server to mail a reset code; [onSent] moves the dialog on to the code. */
    fun forgotPassword(email: String, onError: (String) -> Unit, onSent: () -> Unit) = call(onError) {
        Api(ServerConfig()).forgotPassword(email.trim())
        onSent()
    }

    /** Resets the password with the mailed code, which signs in; a wrong code goes to [onError]. */
    fun resetPassword(email: String, code: String, password: String, onError: (String) -> Unit) = call(onError) {
        signedIn(ResetPasswordCall(email, code, password, this)(), email)
    }

    private suspend fun signedIn(auth: AuthResponse, email: String) {
        settings.signIn(auth.token, auth.user.email ?: email.trim())
        // Another person's library is never shown: the shelf follows who signed in.
        if (shelf.user != auth.user.id) _library.value = emptyList()
        shelf.user = auth.user.id
        _me.value = auth.user
        start()
    }

    fun signOut() = viewModelScope.launch {
        SignOutCall(settings.get())()
        endSession()
    }

    private suspend fun endSession() {
        settings.signOut()
        shelf.user = null
        _me.value = null
        _library.value = emptyList()
        _libraryPdfs.value = emptySet()
        _friends.value = Friends()
        _recommendations.value = emptyList()
        _answer.value = null
        _history.value = emptyList()
        closePlayer()
    }

    fun updateProfile(me: Me, following: List<Followed> = me.profile.following) = call {
        _me.value = api().saveProfile(me.profile.copy(following = following))
        showMessage("Saved")
    }

    // --- Digest ---

    /** Syncs the digest and its audio; a day other than the newest is fetched again too. */
    fun refresh() = call {
        _syncing.value = true
        try {
            val api = api()
            val me = api.me()
            _me.value = me
            shelf.user = me.id
            loadLibrary()
            val shown = _digest.value?.date
            val latest = shown == null || shown == repo.dates().firstOrNull()
            repo.sync()
            _dates.value = repo.dates()
            // A day picked while the sync ran stays shown.
            if (_digest.value?.date != shown) return@call
            if (latest) {
                _digest.value = repo.cached()
            } else {
                val d = api.digest(shown!!)
                RefreshDaySave(this, d)()
                _digest.value = d
            }
        } finally {
            _syncing.value = false
        }
    }

    fun selectDay(day: String) {
        repo.cached(day)?.let { _digest.value = it; return }
        call {
            val d = api().digest(day)
            repo.saveDay(d)
            _dates.value = repo.dates()
            _digest.value = d
        }
    }

    /** Shows the day a friend's recommendation is in (the newest when it has none yet). */
    fun openDigest(person: Person, date: String?) {
        if (date != null) selectDay(date) else repo.cached()?.let { _digest.value = it }
        if (date == null) showMessage("${person.name}'s recommendation will be in your next digest")
        _openedDigest.trySend(Unit)
    }

    fun audioOnPhone(digest: Digest): Boolean = repo.audioOnPhone(digest)

    /** The day and paper for [arxivId]: the shown day first, then the other cached days. */
    private fun locate(arxivId: String): Pair<Digest, Paper>? {
        val days = listOfNotNull(_digest.value) + repo.dates().mapNotNull { repo.cached(it) }
        for (d in days) d.papers.firstOrNull { it.arxivId == arxivId }?.let { return d to it }
        return null
    }

    /** The paper for [arxivId], from a cached day or, failing that, from the library. */
    fun paper(arxivId: String?): Paper? {
        if (arxivId == null) return null
        locate(arxivId)?.let { return it.second }
        val e = _library.value.firstOrNull { it.arxivId == arxivId } ?: return null
        return Paper(
            rank = 0, arxivId = e.arxivId, title = e.title, authors = e.authors, abstractText = e.abstractText,
            titleRich = e.titleRich, abstractRich = e.abstractRich, url = e.url, summary = e.summary,
        )
    }

    private fun replacePaper(d: Digest, arxivId: String, change: (Paper) -> Paper): Digest =
        d.copy(papers = d.papers.map { if (it.arxivId == arxivId) change(it) else it })

    private fun publish(d: Digest) {
        if (_digest.value?.date == d.date) _digest.value = d
    }

    /** Sends a rating and keeps it in the cached day. */
    fun feedback(arxivId: String, rating: String) = call {
        api().feedback(arxivId, rating)
        val (day, _) = locate(arxivId) ?: return@call
        val updated = replacePaper(day, arxivId) { it.copy(myRating = rating) }
        FeedbackSaveAction(this, updated)()
        publish(updated)
    }

    /** Asks the server to record a paper's audio, then shows the day as the server has it. */
    fun makeAudio(arxivId: String) = call {
        val (day, _) = locate(arxivId) ?: return@call
        val api = api()
        api.makeAudio(day.date, arxivId)
        val fresh = runCatching { api.digest(day.date) }.getOrNull()
            ?: replacePaper(day, arxivId) { it.copy(audioStatus = "making") }
        RefreshDaySave(this, fresh)()
        publish(fresh)
    }

    /** The paper's PDF, from the library, a cached day or arXiv; [onReady] gets the file. */
    fun openPdf(arxivId: String, onReady: (File) -> Unit) {
        if (arxivId in _fetching.value) return
        _fetching.update { it + arxivId }
        call {
            try {
                val user = shelf.user
                val saved = user != null && _library.value.any { it.arxivId == arxivId }
                val file = withContext(Dispatchers.IO) {
                    user?.let { shelf.pdfFile(it, arxivId) }
                        ?: repo.anyPdfFile(arxivId)
                        ?: locate(arxivId)?.let { repo.pdf(it.first.date, arxivId) }
                        ?: shelf.pdfDestination(user ?: 0, arxivId).also {
                            it.parentFile?.mkdirs()
                            Api.downloadPdf(arxivId, it)
                        }
                }
                // A saved paper keeps its own copy, so the library has it offline.
                if (saved) {
                    if (shelf.pdfFile(user, arxivId) == null) withContext(Dispatchers.IO) { shelf.adopt(file, user, arxivId) }
                    _libraryPdfs.update { it + arxivId }
                }
                onReady(file)
            } finally {
                _fetching.update { it - arxivId }
            }
        }
    }

    // --- Library ---

    /** Shows the cached library, then the server's, which is cached for next time. */
    fun loadLibrary() {
        val user = _me.value?.id ?: shelf.user ?: return
        showCachedLibrary(user)
        call {
            val entries = api().library()
            _library.value = entries
            LoadLibrarySaveAction(this, entries, user)()
        }
    }

    fun saveToLibrary(arxivId: String) = call {
        val user = shelf.user ?: return@call
        val entry = api().saveToLibrary(arxivId)
        _library.value = listOf(entry) + _library.value.filter { it.arxivId != arxivId }
        AddToLibraryAction(this, user)()
        repo.anyPdfFile(arxivId)?.let {
            shelf.adopt(it, user, arxivId)
            _libraryPdfs.update { ids -> ids + arxivId }
        }
        showMessage("Saved to library")
    }

    fun removeFromLibrary(arxivId: String) = call {
        val user = shelf.user ?: return@call
        api().removeFromLibrary(arxivId)
        _library.value = _library.value.filter { it.arxivId != arxivId }
        RemoveFromLibraryAction(this, user, arxivId)()
        _libraryPdfs.update { it - arxivId }
        showMessage("Removed from library")
    }

    fun setNotes(arxivId: String, notes: String) = call {
        val user = shelf.user ?: return@call
        val entry = api().setNotes(arxivId, notes)
        _library.value = _library.value.map { if (it.arxivId == arxivId) entry else it }
        AddToLibraryAction(this, user)()
    }

    // --- Settings ---

    fun saveSettings(c: ServerConfig) = viewModelScope.launch { settings.save(c) }

    fun loadStorage() = viewModelScope.launch {
        _storage.value = withContext(Dispatchers.IO) { repo.storage() }
    }

    /** Deletes the cached digests, audio and PDFs (the library stays). */
    fun clearCache() = viewModelScope.launch {
        withContext(Dispatchers.IO) { repo.clear() }
        _dates.value = repo.dates()
        loadStorage()
    }

    // --- Friends ---

    fun loadFriends() = call { _friends.value = api().friends() }

    fun requestFriend(email: String) = call {
        api().requestFriend(email.trim())
        showMessage("Friend request sent")
        _friends.value = api().friends()
    }

    fun answerFriend(id: Int, accept: Boolean) = call {
        val api = api()
        _friends.value = if (accept) api.acceptFriend(id) else api.declineFriend(id)
        _me.value = api.me()
    }

    fun removeFriend(id: Int) = call { _friends.value = api().removeFriend(id) }

    /** Loads the recommendations; with [markSeen], the unseen ones shown are marked seen. */
    fun loadRecommendations(markSeen: Boolean) = call {
        val api = api()
        val recs = api.recommendations()
        _recommendations.value = recs
        val unseen = recs.filter { !it.seen }.map { it.id }
        if (markSeen && unseen.isNotEmpty()) {
            api.markSeen(unseen)
            _me.value = api.me()
        }
    }

    fun recommend(arxivId: String, to: List<Person>) = call {
        val sent = api().recommend(arxivId, to.map { it.id })
        val names = to.filter { it.id in sent }.joinToString { it.name }
        showMessage(if (sent.isEmpty()) "Not sent" else "Recommended to $names")
    }

    // --- Questions about a paper ---

    fun loadHistory(arxivId: String) = call {
        if (_answer.value?.arxivId != arxivId) _answer.value = null
        _history.value = emptyList()
        showHistory(api().history(arxivId))
    }

    /** Shows the earlier Q&A; a live answer that is in it now is dropped, so it doesn't show twice. */
    private fun showHistory(history: List<QaMessage>) {
        _history.value = history
        _answer.update { a -> a?.takeIf { history.none { it.role == "assistant" && it.text == a.text } } }
    }

    /** A typed question: the answer streams in, or with "answer later" set the question is queued. */
    fun ask(arxivId: String, question: String) = call {
        val api = api()
        if (api.config.answerLater) {
            api.askLater(arxivId, question)
            showMessage("Question queued; the answer will appear here later")
            showHistory(api.history(arxivId))
            return@call
        }
        _answer.value = LiveAnswer(arxivId, question, "")
        api.askStream(arxivId, question).collect(AskCollector { chunk ->
            _answer.update { it?.copy(text = it.text + chunk) }
        })
        showHistory(api.history(arxivId))
    }

    /** A spoken question: the answer's text is shown and its spoken part read aloud. */
    fun askByVoice(arxivId: String, question: String) = call {
        val api = api()
        _answer.value = LiveAnswer(arxivId, question, "")
        api.askSpeech(arxivId, question).collect { part ->
            part.text?.let { t -> _answer.update { it?.copy(text = it.text + t) } }
            part.say?.let(::speak)
        }
        showHistory(api.history(arxivId))
    }

    private fun speak(text: String) {
        val engine = tts
        if (engine != null && ttsReady) {
            engine.speak(text, TextToSpeech.QUEUE_ADD, null, text.hashCode().toString())
            return
        }
        // Parts that arrive while the engine starts are spoken once it is ready.
        toSay += text
        if (engine == null) tts = TextToSpeech(getApplication<Application>()) { status ->
            ttsReady = status == TextToSpeech.SUCCESS
            if (ttsReady) toSay.forEach { tts?.speak(it, TextToSpeech.QUEUE_ADD, null, it.hashCode().toString()) }
            toSay.clear()
        }
    }

    // --- Player ---

    /** Runs [block] once the media controller is connected; connects on first use. */
    private fun withController(block: (MediaController) -> Unit) {
        val app = getApplication<Application>()
        val main = ContextCompat.getMainExecutor(app)
        val future = controllerFuture ?: MediaController.Builder(
            app, SessionToken(app, ComponentName(app, PlaybackService::class.java)),
        ).buildAsync().also { f ->
            controllerFuture = f
            f.addListener({
                runCatching { f.get() }
                    .onSuccess { c ->
                        c.addListener(object : Player.Listener {
                            override fun onEvents(player: Player, events: Player.Events) = show(c)
                        })
                        // Shows what the session already plays; an empty one must not close the sheet
                        // that the play action connecting it has just opened.
                        if (c.currentMediaItem != null) show(c)
                    }
                    .onFailure { controllerFuture = null }
            }, main)
        }
        future.addListener({ runCatching { future.get() }.getOrNull()?.let(block) }, main)
    }

    private fun show(c: MediaController) {
        val item = c.currentMediaItem
        _player.value = item?.let {
            PlayerUi(
                mediaId = it.mediaId,
                title = it.mediaMetadata.title?.toString(),
                subtitle = it.mediaMetadata.artist?.toString(),
                isPlaying = c.playWhenReady && c.playbackState != Player.STATE_ENDED,
                hasSentences = repo.sentences(it.mediaId).isNotEmpty(),
                index = c.currentMediaItemIndex,
                count = c.mediaItemCount,
                source = source,
            )
        }
        if (item == null) _sheet.value = false
    }

    private fun play(ids: List<String>, start: Int, what: String) {
        if (ids.isEmpty()) {
            showMessage("No audio to play yet")
            return
        }
        source = what
        withController { c ->
            c.setMediaItems(ids.map { MediaItem.Builder().setMediaId(it).build() }, start, 0L)
            c.prepare()
            c.play()
        }
    }

    /** Plays the shown day's papers in rank order, from [arxivId] when given. */
    fun playPapers(arxivId: String? = null) {
        val day = arxivId?.let { locate(it)?.first } ?: _digest.value ?: return
        val papers = day.papers.filter { it.audioUrl != null }.sortedBy { it.rank }
        val start = papers.indexOfFirst { it.arxivId == arxivId }.coerceAtLeast(0)
        play(papers.map { PlaybackService.paperId(day.date, it.arxivId) }, start, "papers")
    }

    fun playBriefing() {
        val day = _digest.value ?: return
        play(listOfNotNull(day.briefingAudioUrl?.let { PlaybackService.briefingId(day.date) }), 0, "briefing")
    }

    /** Listens to one paper from its reader; a second tap pauses or resumes it. */
    fun playArticle(paper: Paper) {
        val now = _player.value
        if (now?.paperId == paper.arxivId && now.source == "article") return togglePlay()
        val day = locate(paper.arxivId)?.first
        val ids = if (day != null && paper.audioUrl != null) listOf(PlaybackService.paperId(day.date, paper.arxivId)) else emptyList()
        play(ids, 0, "article")
    }

    fun openPlayer() {
        _sheet.value = true
    }

    fun closeSheet() {
        _sheet.value = false
    }

    /** Stops playback and empties the queue, which hides the bar. */
    fun closePlayer() {
        _sheet.value = false
        source = null
        _player.value = null
        controllerFuture?.takeIf { it.isDone }?.let { f ->
            runCatching { f.get() }.getOrNull()?.run { stop(); clearMediaItems() }
        }
    }

    fun togglePlay() = withController { c ->
        if (c.playWhenReady && c.playbackState != Player.STATE_ENDED) {
            c.pause()
        } else {
            if (c.playbackState == Player.STATE_IDLE) c.prepare()
            if (c.playbackState == Player.STATE_ENDED) c.seekToDefaultPosition()
            c.play()
        }
    }

    fun seekBy(seconds: Int) = withController { c ->
        c.seekTo((c.currentPosition + seconds * 1000L).coerceAtLeast(0))
    }

    fun skipPrevSentence() = sentence(PlaybackService.SENTENCE_BACK)

    fun skipNextSentence() = sentence(PlaybackService.SENTENCE_FORWARD)

    private fun sentence(action: String) = withController { c ->
        c.sendCustomCommand(SessionCommand(action, Bundle.EMPTY), Bundle.EMPTY)
    }

    override fun onCleared() {
        controllerFuture?.let { MediaController.releaseFuture(it) }
        tts?.shutdown()
    }
}
