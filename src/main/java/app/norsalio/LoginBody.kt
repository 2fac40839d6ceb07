/*
 * Bundles an email, a password and a device string into one serializable object; all three are
 * required.
 */
package app.norsalio

import kotlinx.serialization.Serializable

@Serializable
data class LoginBody(
    val email: String,
    val password: String,
    val device: String,
)
