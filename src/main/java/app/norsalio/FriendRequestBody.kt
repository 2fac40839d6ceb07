/*
 * Holds a single email string in a data class that kotlinx.serialization can encode and decode.
 */
package app.norsalio

import kotlinx.serialization.Serializable

@Serializable
data class FriendRequestBody(val email: String)
