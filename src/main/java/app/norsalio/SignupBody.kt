package app.norsalio

import kotlinx.serialization.Serializable

/** Create-account request; invite is empty unless the server asks for one. */
@Serializable
data class SignupBody(
    val email: String,
    val password: String,
    val name: String,
    val invite: String,
    val device: String,
)
