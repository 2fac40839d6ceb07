/*
 * Serializable set of numeric weights; decoding fills any missing field from its default.
 */
package app.norsalio

import kotlinx.serialization.Serializable

@Serializable
data class FollowingWeights(
    val first: Double = 2.0, val author: Double = 1.0, val cites: Double = 2.0, val max: Double = 5.0,
    val step: Double = 0.25,
)
