/*
 * Wraps a list of library entries in one serializable object; a missing papers field decodes as
 * empty.
 */
package app.norsalio

import kotlinx.serialization.Serializable

@Serializable
data class LibraryList(
    val papers: List<LibraryEntry> = emptyList(),
)
