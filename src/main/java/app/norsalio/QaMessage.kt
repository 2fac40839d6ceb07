package app.norsalio

import kotlinx.serialization.Serializable

/** One turn of a paper's Q&A: role is "user" for a question, "assistant" for an answer. */
@Serializable
data class QaMessage(val role: String, val text: String, val created: String = "")
