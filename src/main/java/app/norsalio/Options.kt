/*
 * Serializable settings in which every field has a default, so decoding input that omits any key
 * still produces a complete Options.
 */
package app.norsalio

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Snake_case keys map to camelCase properties; JSON decoding also accepts individual_weights for
 * followingWeights, which is always written as following_weights.
 */
@Serializable data class Options(
    val signup: String = "invite",
    val voices: List<Choice> = emptyList(),
    val categories: List<Choice> = emptyList(),
    @SerialName("default_categories") val defaultCategories: List<String> = emptyList(),
    @SerialName("max_digest_size") val maxDigestSize: Int = 25,
    @SerialName("speech_rates") val speechRates: List<Int> = listOf(120, 240),
    @SerialName("following_weights") @JsonNames("individual_weights") val followingWeights: FollowingWeights = FollowingWeights(),
)
