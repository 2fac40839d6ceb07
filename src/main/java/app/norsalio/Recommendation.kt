package app.norsalio

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A single incoming recommendation.
 */
@Serializable
data class Recommendation(
    val id: Int,
    @SerialName("arxiv_id") val arxivId: String,
    val from: Person,
    val created: String = "",
    val seen: Boolean = false,
    @SerialName("digest_date") val digestDate: String? = null,
    val title: String = "",
    val authors: List<String> = emptyList(),
    @SerialName("abstract") val abstractText: String = "",
    @SerialName("title_rich") val titleRich: String = "",
    @SerialName("abstract_rich") val abstractRich: String = "",
    val url: String = "",
)
