package app.norsalio

import kotlinx.serialization.json.Json

/** The one Json of the app: the server may add keys this version doesn't know. */
val appJson = Json { ignoreUnknownKeys = true }
