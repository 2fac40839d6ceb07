/*
 * Serializable record of one followed entry, with a name, an ORCID, extra arXiv IDs and three
 * optional weights.
 */
package app.norsalio

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding succeeds even when keys are missing; snake_case JSON keys
 * map through SerialName.
 */
@Serializable
data class Followed(
    val name: String = "",
    val orcid: String = "",
    @SerialName("extra_arxiv_ids") val extraArxivIds: List<String> = emptyList(),
    @SerialName("w_first") val wFirst: Double? = null,
    @SerialName("w_author") val wAuthor: Double? = null,
    @SerialName("w_cites") val wCites: Double? = null,
)
