package app.norsalio

import java.io.BufferedReader
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.RequestBody.Companion.toRequestBody

/** Streams the answer to [question] about paper [arxivId] as typed parts: one JSON object per
 *  non-blank line of the response. */
internal fun Api.askSpeech(question: String, arxivId: String): Flow<AnswerPart> = flow {
    // The third AskBody argument is the only difference from the askStream request body.
    val body = appJson.encodeToString(AskBody(question, "stream", true)).toRequestBody(Api.JSON)
    check(Api.http.newCall(request("papers/$arxivId/ask").post(body).build()).execute()).use { resp ->
        val reader: BufferedReader = resp.body!!.charStream().buffered()
        while (true) {
            // readLine returns null at end of stream, which ends the flow.
            val line = reader.readLine() ?: break
            // Blank lines are skipped because they hold no JSON object and would fail to decode.
            if (line.isBlank()) continue
            emit(appJson.decodeFromString<AnswerPart>(line))
        }
    }
}
