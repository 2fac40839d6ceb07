/*
 * Serializable job status; missing fields decode to idle defaults.
 */
package app.norsalio

import kotlinx.serialization.Serializable

@Serializable
data class JobState(
    val state: String = "idle",
    val error: String? = null,
    val papers: Int? = null,
    val finished: String? = null,
) {
    /**
     * True only for queued or running; any other state, including idle, is inactive.
     */
    val active: Boolean get() = state == "queued" || state == "running"
}
