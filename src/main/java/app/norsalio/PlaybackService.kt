package app.norsalio

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.CommandButton
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Background audio. Holds the ExoPlayer and the MediaLibrarySession. Because it extends
 * MediaLibraryService, any connected MediaBrowser — including Android Auto on the dashboard —
 * gets browsable, playable items: full briefing plus one item per paper.
 */
class PlaybackService : MediaLibraryService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var repo: Repository
    private var session: MediaLibrarySession? = null

    private val http = DefaultHttpDataSource.Factory()

    // Transport buttons that jump a sentence; their custom actions are handled in onCustomCommand.
    private val sentenceButtons = listOf(
        CommandButton.Builder(CommandButton.ICON_REWIND)
            .setDisplayName("Back a sentence")
            .setSessionCommand(SessionCommand(SENTENCE_BACK, Bundle.EMPTY))
            .setSlots(CommandButton.SLOT_BACK_SECONDARY)
            .build(),
        CommandButton.Builder(CommandButton.ICON_FAST_FORWARD)
            .setDisplayName("Forward a sentence")
            .setSessionCommand(SessionCommand(SENTENCE_FORWARD, Bundle.EMPTY))
            .setSlots(CommandButton.SLOT_FORWARD_SECONDARY)
            .build(),
    )

    override fun onCreate() {
        super.onCreate()
        repo = Repository(this)
        // Keep the Bearer token current so audio requests authenticate.
        Settings(this).flow.onEach {
            http.setDefaultRequestProperties(mapOf("Authorization" to "Bearer ${it.token}"))
        }.launchIn(scope)

        val player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(this, http)))
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                    .build(),
                true,
            )
            .setHandleAudioBecomingNoisy(true)
            .build()
        session = MediaLibrarySession.Builder(this, player, LibraryCallback())
            .setSessionActivity(
                PendingIntent.getActivity(
                    this, 0,
                    Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .setCustomLayout(sentenceButtons)
            .build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession? = session

    // Swiped away while paused → stop the service outright (don't leave a zombie session).
    override fun onTaskRemoved(rootIntent: Intent?) {
        val player = session?.player
        if (player == null || !player.playWhenReady || player.mediaItemCount == 0) stopSelf()
    }

    override fun onDestroy() {
        scope.cancel()
        session?.run { player.release(); release() }
        session = null
        super.onDestroy()
    }

    // --- Sentence-by-sentence navigation ---------------------------------------------------

    /**
     * Seek to the next ([forward] = true) or previous sentence of the current item, per the
     * sentence starts in [Repository.sentences]. Falls back to ±10 s when the item has no
     * sentences. With no later point to seek to, moves on to the next item.
     */
    private fun skipSentence(forward: Boolean) {
        val player = session?.player ?: return
        val pos = player.currentPosition / 1000.0
        val current = player.currentMediaItem?.let { repo.sentences(it.mediaId) }.orEmpty()

        val target: Double? = if (current.isEmpty()) {
            val hop = if (forward) 10.0 else -10.0
            (pos + hop).coerceAtLeast(0.0).takeIf {
                !forward || player.duration == C.TIME_UNSET || it * 1000 < player.duration
            }
        } else if (forward) {
            current.firstOrNull { it > pos + 0.05 }
        } else {
            // Nearest sentence start at/before the playhead; within 1.5 s of it, step back one
            // more so repeated presses keep moving back.
            val idx = (current.indexOfLast { it <= pos + 0.05 }).coerceAtLeast(0)
            val deeplyIn = pos - current[idx] > 1.5 || idx == 0
            current[if (deeplyIn) idx else idx - 1]
        }

        when {
            target != null -> player.seekTo((target * 1000).toLong())
            else -> player.seekToNextMediaItem()
        }
    }

    // --- Media tree ------------------------------------------------------------------------

    private fun rootItem() = folder(ROOT, "Proper Motion", MediaMetadata.MEDIA_TYPE_FOLDER_MIXED)

    private fun briefingItem(d: Digest): MediaItem? {
        val audio = d.briefingAudioUrl ?: return null
        return playable(
            briefingId(d.date),
            audioUri(d, audio),
            title = "Full briefing",
            artist = "${d.papers.size} papers · ${d.date}",
            trackNumber = 0,
        )
    }

    private fun paperItem(d: Digest, p: Paper): MediaItem? {
        val audio = p.audioUrl ?: return null
        // Subtitle names why the paper was picked.
        val artist = when {
            p.isMine -> "Your paper"
            p.citesMeLed.isNotEmpty() -> "Cites you"
            p.followingFirst.isNotEmpty() -> "By " + p.followingFirst.joinToString { it.substringBefore(' ') }
            p.followingAuthor.isNotEmpty() -> "With " + p.followingAuthor.joinToString { it.substringBefore(' ') }
            p.citesFollowing.isNotEmpty() -> "Cites " + p.citesFollowing.keys.joinToString { it.substringBefore(' ') }
            else -> p.reason
        }
        return playable(paperId(d.date, p.arxivId), audioUri(d, audio), p.title, artist, trackNumber = p.rank)
    }

    /** Cached file when we have it, else the authenticated remote URL. */
    private fun audioUri(d: Digest, url: String): Uri =
        repo.audioFile(d, url)?.let(Uri::fromFile) ?: Uri.parse(url)

    private fun playable(id: String, uri: Uri, title: String, artist: String, trackNumber: Int) =
        MediaItem.Builder()
            .setMediaId(id)
            .setUri(uri)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(title)
                    .setArtist(artist)
                    .setAlbumTitle("Proper Motion")
                    .setTrackNumber(trackNumber)
                    .setIsBrowsable(false)
                    .setIsPlayable(true)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_PODCAST_EPISODE)
                    .build(),
            )
            .build()

    private fun folder(id: String, title: String, type: Int) =
        MediaItem.Builder()
            .setMediaId(id)
            .setMediaMetadata(
                MediaMetadata.Builder().setTitle(title).setIsBrowsable(true).setIsPlayable(false).setMediaType(type).build(),
            )
            .build()

    /** Papers of a day's digest — the queue a paper tap builds, so skip walks the day. */
    private fun paperItems(date: String): List<MediaItem> {
        val digest = repo.cached(date) ?: return emptyList()
        return digest.papers.mapNotNull { paperItem(digest, it) }
    }

    /** Briefing + papers for a cached day, empty when that day was never fetched. */
    private fun dayItems(date: String?): List<MediaItem> {
        val digest = date?.let(repo::cached) ?: return emptyList()
        return listOfNotNull(briefingItem(digest)) + digest.papers.mapNotNull { paperItem(digest, it) }
    }

    /** The newest cached day expands inline (today is first in the car too); older ones are folders. */
    private fun rootItems(): List<MediaItem> {
        val dates = repo.dates()
        return dayItems(dates.firstOrNull()) + dates.drop(1).take(MAX_DAY_FOLDERS).map { dayFolder(it) }
    }

    /** Resolve any id this tree can hand out, even one the current browser didn't list. */
    private fun resolve(id: String): MediaItem? = when {
        id.startsWith(DAY) -> dayFolder(id.removePrefix(DAY))
        else -> dateOf(id)?.let { dayItems(it).find { item -> item.mediaId == id } }
    }

    private fun dayFolder(date: String) = folder(DAY + date, "Digest for $date", MediaMetadata.MEDIA_TYPE_FOLDER_PODCASTS)

    private inner class LibraryCallback : MediaLibrarySession.Callback {
        // Advertise the two sentence-jump custom commands to connecting controllers on top of
        // everything the defaults include, so controllers can send them.
        override fun onConnect(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
        ): MediaSession.ConnectionResult {
            val available = MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS.buildUpon().apply {
                sentenceButtons.forEach { add(it.sessionCommand!!) }
            }.build()
            return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailableSessionCommands(available)
                .build()
        }

        // Handles the sentence-jump buttons; any other custom action is not supported.
        override fun onCustomCommand(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle,
        ): ListenableFuture<SessionResult> {
            when (customCommand.customAction) {
                SENTENCE_FORWARD -> skipSentence(true)
                SENTENCE_BACK -> skipSentence(false)
                else -> return Futures.immediateFuture(SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED))
            }
            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
        }

        override fun onGetLibraryRoot(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            params: LibraryParams?,
        ) = Futures.immediateFuture(LibraryResult.ofItem(rootItem(), params))

        override fun onGetChildren(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            parentId: String,
            page: Int,
            pageSize: Int,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
            val items = when {
                parentId == ROOT -> rootItems()
                parentId.startsWith(DAY) -> dayItems(parentId.removePrefix(DAY))
                else -> emptyList()
            }
            return Futures.immediateFuture(LibraryResult.ofItemList(items, params))
        }

        override fun onGetItem(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            mediaId: String,
        ): ListenableFuture<LibraryResult<MediaItem>> {
            val item = resolve(mediaId)
            return Futures.immediateFuture(
                item?.let { LibraryResult.ofItem(it, null) } ?: LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE),
            )
        }

        // Browser-issued playback (Android Auto, a controller's playFromMediaId) may hand over a
        // bare id; resolve it against the tree.
        override fun onAddMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
        ): ListenableFuture<MutableList<MediaItem>> =
            Futures.immediateFuture(mediaItems.mapNotNull { resolve(it.mediaId) }.toMutableList())

        override fun onSetMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
            startIndex: Int,
            startPositionMs: Long,
        ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
            // Expand a lone paper tap into its day's paper queue: skip/autoplay then walk the day.
            val only = mediaItems.singleOrNull()
            val id = only?.mediaId
            val day = id?.takeIf { it.startsWith(PAPER) }?.let(::dateOf)
            if (id != null && day != null) {
                val queue = paperItems(day)
                queue.indexOfFirst { it.mediaId == id }
                    .takeIf { it >= 0 }
                    ?.let { return Futures.immediateFuture(MediaSession.MediaItemsWithStartPosition(queue, it, C.TIME_UNSET)) }
            }
            val resolved = mediaItems.mapNotNull { resolve(it.mediaId) }
            return Futures.immediateFuture(
                MediaSession.MediaItemsWithStartPosition(
                    resolved, startIndex.coerceIn(0, maxOf(resolved.size - 1, 0)), startPositionMs,
                ),
            )
        }
    }

    companion object {
        const val ROOT = "root"
        const val DAY = "day:"
        const val BRIEFING = "briefing:"
        const val PAPER = "paper:"

        // Custom MediaSession commands for the sentence-jump transport buttons - see
        // PlaybackService.sentenceButtons / onCustomCommand above.
        const val SENTENCE_BACK = "app.norsalio.SENTENCE_BACK"
        const val SENTENCE_FORWARD = "app.norsalio.SENTENCE_FORWARD"

        // Most older days listed as folders under the root.
        private const val MAX_DAY_FOLDERS = 30

        fun briefingId(date: String) = "$BRIEFING$date"

        fun paperId(date: String, arxivId: String) = "$PAPER$date/$arxivId"

        /** The arXiv id behind a paper item, or null for any other id shape. */
        fun arxivIdOf(mediaId: String): String? =
            if (mediaId.startsWith(PAPER)) mediaId.removePrefix(PAPER).substringAfter('/') else null

        /** Day a briefing or paper id belongs to, or null for folder/root ids. */
        fun dateOf(mediaId: String): String? = when {
            mediaId.startsWith(PAPER) -> mediaId.removePrefix(PAPER).substringBefore('/')
            mediaId.startsWith(BRIEFING) -> mediaId.removePrefix(BRIEFING)
            else -> null
        }
    }
}
