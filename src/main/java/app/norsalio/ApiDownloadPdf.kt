package app.norsalio

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Downloads arXiv's PDF for [arxivId] to [dest], via a ".part" file that is renamed once complete. */
internal suspend fun Api.Companion.downloadPdf(arxivId: String, dest: File): Boolean =
    withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url("${ArxivApi.base}pdf/$arxivId")
            .header("User-Agent", "DigestApp (https://digest-app.example)")
            .build()
        http.newCall(req).execute().use { resp ->
            val body = resp.body
            // A success status alone is not enough: a response whose content type is not a PDF
            // subtype, or that has no body, is refused as well.
            if (!resp.isSuccessful || body?.contentType()?.subtype != "pdf")
                throw ApiException("arXiv doesn't have this paper's PDF ready yet", resp.code)
            val part = File(dest.path + ".part")
            // A copy cut short deletes the part, so a failure leaves no partial file.
            runCatching { body!!.byteStream().use { input -> part.outputStream().use { input.copyTo(it) } } }
                .onFailure { part.delete() }.getOrThrow()
            // The result is renameTo's flag, so dest appears only after the full copy is written.
            part.renameTo(dest)
        }
    }
