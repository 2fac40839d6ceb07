package app.norsalio

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Streams one of the backend's authenticated files to [dest], via a ".part" file that is renamed
 *  once complete. */
internal suspend fun Api.download(url: String, dest: File): Boolean = withContext(Dispatchers.IO) {
    // config.token is read on every call, so a changed token applies to the next download.
    val req = Request.Builder().url(url).header("Authorization", "Bearer ${config.token}").build()
    check(Api.http.newCall(req).execute()).use { resp ->
        val part = File(dest.path + ".part")
        // A copy cut short deletes the part, so a failure leaves no partial file.
        runCatching { resp.body!!.byteStream().use { input -> part.outputStream().use { input.copyTo(it) } } }
            .onFailure { part.delete() }.getOrThrow()
        // The result is renameTo's flag; dest is replaced only after the whole body is copied.
        part.renameTo(dest)
    }
}
