package app.norsalio

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody

/** Sends [json] (if any) to [path] with [method] and returns the response text. */
internal suspend fun Api.send(json: String?, path: String, method: String): String = withContext(Dispatchers.IO) {
    // A null json sends no request body; OkHttp rejects a body on GET.
    val body = json?.toRequestBody(Api.JSON)
    check(Api.http.newCall(request(path).method(method, body).build()).execute()).use {
        // The whole response is read into memory as one string.
        it.body!!.string()
    }
}
