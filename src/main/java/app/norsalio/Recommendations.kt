/*
 * Wraps a serializable list of recommended papers, decoding to an empty list when the field is
 * absent.
 */
package app.norsalio

import kotlinx.serialization.Serializable

@Serializable
data class Recommendations(
    val papers: List<Recommendation> = emptyList(),
)
