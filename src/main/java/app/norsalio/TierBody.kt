package app.norsalio

import kotlinx.serialization.Serializable

/** Request body that sends the tier by number. */
@Serializable
data class TierBody(val tier: Int)
