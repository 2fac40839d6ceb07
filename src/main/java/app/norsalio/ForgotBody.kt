/*
 * Serializable payload carrying a single email string for encoding and decoding.
 */
package app.norsalio

import kotlinx.serialization.Serializable

@Serializable
data class ForgotBody(val email: String)
