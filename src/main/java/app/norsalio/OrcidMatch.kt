package app.norsalio

import kotlinx.serialization.Serializable

/** One candidate from an ORCID search: the name and institutions let
 * the user recognise themselves, and the publication count and latest
 * date give a way to double-check. */
@Serializable
data class OrcidMatch(
    val orcid: String,
    val name: String,
    val institutions: List<String> = emptyList(),
    val works: Int = 0,
    val latest: String = "",
)
