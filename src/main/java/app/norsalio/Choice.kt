/*
 * Serializable id and label pair; decoding fails if either is missing, since neither has a
 * default.
 */
package app.norsalio

import kotlinx.serialization.Serializable

@Serializable
data class Choice(val id: String, val label: String)
