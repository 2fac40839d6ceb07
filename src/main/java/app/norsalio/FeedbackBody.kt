/*
 * Serializable request payload whose only field is a rating string.
 */
package app.norsalio

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackBody(val rating: String)
