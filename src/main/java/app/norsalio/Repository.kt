package app.norsalio

import android.content.Context
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

const val PDF_DAYS = 7

// arXiv id -> PDF file name ("cs.CL/0602016" -> "cs.CL_0602016.pdf").
fun pdfName(arxivId: String): String = arxivId.replace('/', '_') + ".pdf"

/** Fetches and caches digests + audio on the phone so it can play offline. */
class Repository(context: Context) {
    private val settings = Settings(context)
    private val root = File(context.filesDir, "digests")

    /** Fetch the latest digest and cache it with its audio. Returns the digest. */
    suspend fun sync(): Digest = withContext(Dispatchers.IO) {
        val settings = settings.get()
        require(settings.isSet) { "Please sign in" }
        val api = Api(settings)
        val digest = api.latestDigest()
        save(digest)
        downloadAudio(api, digest)
        downloadPdfs(digest, settings.autoPdfs)
        // Fetch older days missing from the cache so the archive is browsable offline too.
        val cached = dates().toSet()
        for (date in api.digestDates()) {
            // A day that fails to fetch or save is skipped so the rest of the sync still
            // completes.
            if (date !in cached) runCatching { save(api.digest(date)) }
        }
        // Pre-download audio for the recent days so the archive plays offline.
        val keep = dates().take(settings.audioDays)
        for (date in keep) cached(date)?.let { runCatching { downloadAudio(api, it) } }
        pruneAudio(keep.toSet())
        prunePdfs()
        digest
    }

    /** Cached digest dates, newest first. */
    fun dates(): List<String> = root.listFiles { d -> File(d, "digest.json").isFile }
        ?.map { it.name }?.sortedDescending() ?: emptyList()

    /** A cached digest — the given [date], or the newest. */
    fun cached(date: String? = null): Digest? = runCatching {
        // With no cached days this yields null; a missing or unreadable file also yields null
        // through runCatching.
        val d = date ?: dates().firstOrNull() ?: return@runCatching null
        appJson.decodeFromString<Digest>(File(root, "$d/digest.json").readText())
    }.getOrNull()

    /** Local audio file for a URL if it has been cached, else null (use streaming). */
    fun audioFile(digest: Digest, url: String?): File? {
        if (url == null) return null
        val file = File(root, "${digest.date}/${fileName(url)}")
        return file.takeIf { it.exists() }
    }

    /**
     * Keeps only the last path segment without the query, e.g. "x/a.mp3?t=1" gives "a.mp3"; URLs
     * sharing that segment share one file.
     */
    private fun fileName(url: String) = url.substringAfterLast('/').substringBefore('?')

    /** The cached PDF for a paper in one day's archive, or null. */
    fun pdfFile(date: String, arxivId: String): File? =
        File(root, "$date/${pdfName(arxivId)}").takeIf { it.exists() }

    /** The cached PDF for a paper from any day, or null. */
    fun anyPdfFile(arxivId: String): File? = dates().firstNotNullOfOrNull { pdfFile(it, arxivId) }

    /** The paper PDF, downloading it on first use. */
    suspend fun pdf(date: String, arxivId: String): File = withContext(Dispatchers.IO) {
        pdfFile(date, arxivId) ?: File(root, "$date/${pdfName(arxivId)}").also {
            it.parentFile?.mkdirs()
            Api.downloadPdf(arxivId, it)
        }
    }

    suspend fun downloadPdfs(digest: Digest, count: Int) {
        // Only the top count papers by rank; one failed download does not stop the others.
        digest.papers.sortedBy { it.rank }.take(count).forEach { runCatching { pdf(digest.date, it.arxivId) } }
    }

    /** Sentence marks for a play item, from the cached digest. */
    fun sentences(mediaId: String): List<Double> {
        val date = PlaybackService.dateOf(mediaId) ?: return emptyList()
        val digest = cached(date) ?: return emptyList()
        return if (mediaId.startsWith(PlaybackService.BRIEFING)) digest.briefingSentences
        else digest.papers.firstOrNull { it.arxivId == PlaybackService.arxivIdOf(mediaId) }?.sentences ?: emptyList()
    }

    /** True when every audio file of the digest is on the phone (plays offline). */
    fun audioOnPhone(digest: Digest): Boolean =
        audioUrls(digest).all { audioFile(digest, it) != null }

    /** Delete all cached digests and audio. */
    fun clear() { root.deleteRecursively() }

    /** On-device cache usage. */
    fun storage(): Storage {
        val dirs = root.listFiles { f -> f.isDirectory }.orEmpty()
        val bytes = dirs.flatMap { it.listFiles().orEmpty().asIterable() }.sumOf { it.length() }
        val days = dirs.count { File(it, "digest.json").isFile }
        // A day counts as having audio when it holds any file besides digest.json and PDFs.
        val withAudio = dirs.count { d -> d.listFiles().orEmpty().any { it.name != "digest.json" && it.extension != "pdf" } }
        return Storage(bytes, days, withAudio)
    }

    /** Save an edited digest back to the cache. */
    fun saveDay(digest: Digest) = save(digest)

    /**
     * The old digest must be read before digest.json is overwritten below, or the removed audio
     * could not be found.
     */
    private fun save(digest: Digest) {
        val dir = File(root, digest.date).apply { mkdirs() }
        // Drop audio for items this edit removed.
        cached(digest.date)?.let { old ->
            val keep = audioUrls(digest).toSet()
            audioUrls(old).filterNot { it in keep }.forEach { File(dir, fileName(it)).delete() }
        }
        File(dir, "digest.json").writeText(appJson.encodeToString(digest))
    }

    private suspend fun downloadAudio(api: Api, digest: Digest) {
        val dir = File(root, digest.date)
        for (url in audioUrls(digest)) {
            val file = File(dir, fileName(url))
            // Files already on disk are not downloaded again.
            if (!file.exists()) api.download(url, file)
        }
    }

    private fun audioUrls(digest: Digest) =
        digest.papers.mapNotNull { it.audioUrl } + listOfNotNull(digest.briefingAudioUrl)

    /** Drop cached PDFs more than a week old (keep every day's transcript + audio). */
    private fun prunePdfs() {
        // LocalDate prints ISO yyyy-MM-dd, so the plain string compare on directory names orders
        // days chronologically.
        val cutoff = LocalDate.now().minusDays(PDF_DAYS.toLong()).toString()
        root.listFiles { f -> f.isDirectory && f.name < cutoff }?.forEach { dir ->
            dir.listFiles { f -> f.extension == "pdf" }?.forEach { it.delete() }
        }
    }

    /** Delete every file but the digest itself in days outside [keep]. */
    private fun pruneAudio(keep: Set<String>) {
        // Every file but digest.json goes, PDFs included, so days outside keep lose their PDFs
        // here and prunePdfs only affects days inside keep.
        root.listFiles { f -> f.isDirectory && f.name !in keep }?.forEach { dir ->
            dir.listFiles { f -> f.name != "digest.json" }?.forEach { it.delete() }
        }
    }
}
