/*
 * Serializable payload of question and mode; a missing speech value decodes as false.
 */
package app.norsalio

import kotlinx.serialization.Serializable

@Serializable
data class AskBody(val question: String, val mode: String, val speech: Boolean = false)
