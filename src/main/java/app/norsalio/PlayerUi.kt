/*
 * Immutable snapshot of player state for the UI; paperId is derived on each read from mediaId
 * through PlaybackService.arxivIdOf.
 */
package app.norsalio

data class PlayerUi(
	val mediaId: String? = null,
	val title: String? = null,
	val subtitle: String? = null,
	val isPlaying: Boolean = false,
	val hasSentences: Boolean = false,
	val index: Int = 0,
	val count: Int = 0,
	// what is playing: "papers", "briefing" or "article"
	val source: String? = null,
) {
	val paperId: String? get() = mediaId?.let { PlaybackService.arxivIdOf(it) }
}
