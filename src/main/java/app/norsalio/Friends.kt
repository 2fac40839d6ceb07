package app.norsalio

import kotlinx.serialization.Serializable

/** Your friends plus pending requests. */
@Serializable
data class Friends(
    val friends: List<Person> = emptyList(),
    val incoming: List<Person> = emptyList(),
    val outgoing: List<Person> = emptyList(),
)
