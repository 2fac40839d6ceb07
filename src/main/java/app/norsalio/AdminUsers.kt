/*
 * Wraps AdminUser records under a users key, and a missing key decodes as an empty list.
 */
package app.norsalio

import kotlinx.serialization.Serializable

@Serializable
data class AdminUsers(val users: List<AdminUser> = emptyList())
