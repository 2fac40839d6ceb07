/*
 * Serializable body with an optional integer id list, null by default.
 */
package app.norsalio

import kotlinx.serialization.Serializable

@Serializable data class SeenBody(val ids: List<Int>? = null)
