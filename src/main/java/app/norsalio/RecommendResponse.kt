package app.norsalio

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The ids a recommendation actually reached. */
@Serializable
data class RecommendResponse(@SerialName("sent_to") val sentTo: List<Int> = emptyList())
