/*
 * Models one dated digest decoded from JSON with kotlinx.serialization.
 */
package app.norsalio

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only date is required; absent fields decode as null or empty lists.
 */
@Serializable
data class Digest(
    val date: String,
    @SerialName("briefing_audio_url") val briefingAudioUrl: String? = null,
    @SerialName("briefing_sentences") val briefingSentences: List<Double> = emptyList(),
    val papers: List<Paper> = emptyList(),
)
