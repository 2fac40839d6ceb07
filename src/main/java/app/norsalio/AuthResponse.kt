/*
 * Serializable pair of a token and a Me user, so Me must be serializable too.
 */
package app.norsalio

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(val token: String, val user: Me)
