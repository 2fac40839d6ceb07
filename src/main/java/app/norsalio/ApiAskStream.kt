package app.norsalio

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.encodeToString
import okhttp3.RequestBody.Companion.toRequestBody

/** Streams the raw answer text to [question] about paper [arxivId], chunk by chunk as it arrives. */
internal fun Api.askStream(question: String, arxivId: String): Flow<String> = flow {
    val body = appJson.encodeToString(AskBody(question, "stream")).toRequestBody(Api.JSON)
    check(Api.http.newCall(request("papers/$arxivId/ask").post(body).build()).execute()).use { resp ->
        val reader = resp.body!!.charStream()
        // Each emitted chunk holds at most 512 characters.
        val buf = CharArray(512)
        while (true) {
            val n = reader.read(buf)
            if (n < 0) break
            // A zero-length read emits nothing; chunks may split words or lines anywhere.
            if (n > 0) emit(String(buf, 0, n))
        }
    }
}
