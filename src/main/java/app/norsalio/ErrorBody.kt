/*
 * Decodes a JSON detail string; an absent key yields an empty string.
 */
package app.norsalio

import kotlinx.serialization.Serializable

@Serializable
data class ErrorBody(val detail: String = "")
