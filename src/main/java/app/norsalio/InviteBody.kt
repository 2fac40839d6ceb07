/*
 * Holds a single note string in a data class that kotlinx.serialization can encode and decode.
 */
package app.norsalio

import kotlinx.serialization.Serializable

@Serializable
data class InviteBody(val note: String)
