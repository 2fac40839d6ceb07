/*
 * Serializable wrapper carrying one invite code string.
 */
package app.norsalio

import kotlinx.serialization.Serializable

@Serializable data class InviteResponse(val code: String)
