/*
 * Serializable body of four required strings: email, code, password and device, none with a
 * default.
 */
package app.norsalio

import kotlinx.serialization.Serializable

@Serializable
data class ResetBody(
    val email: String,
    val code: String,
    val password: String,
    val device: String,
)
