package app.norsalio

import kotlinx.serialization.Serializable

/** A user as friends see them: id, display name and, where shared, the e-mail. */
@Serializable
data class Person(val id: Int, val name: String = "", val email: String? = null)
