/*
 * Holds one user record for kotlinx.serialization, with two properties mapped to snake_case JSON
 * keys.
 */
package app.norsalio

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required when decoding, and every other property falls back to its default.
 */
@Serializable
data class AdminUser(
    val id: Int,
    val email: String? = null,
    val name: String = "",
    val tier: Int = 1,
    @SerialName("is_admin") val isAdmin: Boolean = false,
    @SerialName("profile_status") val profileStatus: String = "new",
)
