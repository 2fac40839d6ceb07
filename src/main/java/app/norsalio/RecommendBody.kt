package app.norsalio

import kotlinx.serialization.Serializable

/** The friends' user ids a paper is recommended to. */
@Serializable
data class RecommendBody(val to: List<Int>)
