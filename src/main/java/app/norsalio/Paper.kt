package app.norsalio

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/** Mirrors a paper record; the JsonNames entries also accept older key names. */
@Serializable
data class Paper(
    val rank: Int,
    @SerialName("arxiv_id") val arxivId: String,
    val title: String,
    val authors: List<String> = emptyList(),
    @SerialName("abstract") val abstractText: String = "",
    @SerialName("title_rich") val titleRich: String = "",
    @SerialName("abstract_rich") val abstractRich: String = "",
    val url: String = "",
    @SerialName("is_mine") val isMine: Boolean = false,
    @SerialName("cites_me") val citesMe: List<String> = emptyList(),
    @SerialName("cites_me_led") val citesMeLed: List<String> = emptyList(),
    // old/new shape keys
    @SerialName("cites_following") @JsonNames("cites_individuals", "cites_students")
    val citesFollowing: Map<String, List<String>> = emptyMap(),
    @SerialName("following_first") @JsonNames("individuals_first")
    val followingFirst: List<String> = emptyList(),
    @SerialName("following_author") @JsonNames("individuals_author")
    val followingAuthor: List<String> = emptyList(),
    val coauthors: List<String> = emptyList(),
    @SerialName("claude_score") val claudeScore: Double? = null,
    val reason: String = "",
    val summary: String = "",
    val context: String = "",
    @SerialName("recommended_by") val recommendedBy: List<String> = emptyList(),
    @SerialName("my_rating") val myRating: String? = null,
    @SerialName("audio_url") val audioUrl: String? = null,
    @SerialName("audio_status") val audioStatus: String = "ready",
    val sentences: List<Double> = emptyList(),
    // a figure from the paper, absolute or relative to arXiv
    val figure: String? = null,
)
