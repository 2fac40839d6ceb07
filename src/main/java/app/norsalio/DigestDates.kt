/*
 * Decodes a JSON list of date strings; an absent key yields an empty list.
 */
package app.norsalio

import kotlinx.serialization.Serializable

@Serializable
data class DigestDates(
    val dates: List<String> = emptyList(),
)
