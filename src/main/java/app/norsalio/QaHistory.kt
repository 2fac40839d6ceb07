package app.norsalio

import kotlinx.serialization.Serializable

/** Serializable list of Q&A messages. */
@Serializable
data class QaHistory(val messages: List<QaMessage> = emptyList())
