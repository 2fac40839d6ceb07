package app.norsalio

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * User profile. Every field has a default, so partial documents decode.
 */
@Serializable
data class Profile(
    val name: String = "",
    val orcid: String = "",
    @SerialName("extra_arxiv_ids") val extraArxivIds: List<String> = emptyList(),
    // `following` is the canonical key; `individuals` and `students` are
    // accepted as alternative names for the same list.
    @JsonNames("individuals", "students") val following: List<Followed> = emptyList(),
    val categories: List<String> = emptyList(),
    @SerialName("digest_size") val digestSize: Int = 10,
    val voice: String = "",
    val rate: Int = 185,
)
