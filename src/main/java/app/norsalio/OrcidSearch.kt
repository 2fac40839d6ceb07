package app.norsalio

import kotlinx.serialization.Serializable

/** A possibly-empty list of candidate ORCID matches. */
@Serializable
data class OrcidSearch(val results: List<OrcidMatch> = emptyList())
