package app.norsalio

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Only id is required; any other missing key decodes to its default.
 */
@Serializable
data class Me(
    val id: Int,
    val email: String? = null,
    @SerialName("is_admin") val isAdmin: Boolean = false,
    val profile: Profile = Profile(),
    @SerialName("profile_status") val profileStatus: String = "new",
    @SerialName("profile_error") val profileError: String? = null,
    val papers: Int = 0,
    // also accepted under the alternative keys "individuals" and "students"
    @JsonNames("individuals", "students") val following: Map<String, Int> = emptyMap(),
    // stage name ("profile" | "digest" | …) → refresh job
    val jobs: Map<String, JobState> = emptyMap(),
    // 2 = full access
    val tier: Int = 2,
    // pending incoming friend requests
    @SerialName("friend_requests") val friendRequests: Int = 0,
    // recommendations not yet seen
    @SerialName("unseen_recommendations") val unseenRecommendations: Int = 0,
) {
    /**
     * A response without tier decodes as 2, so it counts as full.
     */
    val full get() = tier == 2

    /**
     * A stage absent from jobs yields a default JobState, never null.
     */
    val profileJob get() = jobs["profile"] ?: JobState()
    val digestJob get() = jobs["digest"] ?: JobState()
}
