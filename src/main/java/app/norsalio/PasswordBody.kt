package app.norsalio

import kotlinx.serialization.Serializable

/** Request body that confirms an action with the account password. */
@Serializable
data class PasswordBody(val password: String)
