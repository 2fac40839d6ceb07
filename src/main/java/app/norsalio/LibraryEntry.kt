package app.norsalio

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One saved paper, with an optional `summary`, free-form `notes` and the
 * `added` date.
 */
@Serializable
data class LibraryEntry(
    @SerialName("arxiv_id") val arxivId: String,
    val added: String = "",
    val title: String = "",
    val authors: List<String> = emptyList(),
    @SerialName("abstract") val abstractText: String = "",
    @SerialName("title_rich") val titleRich: String = "",
    @SerialName("abstract_rich") val abstractRich: String = "",
    val url: String = "",
    val published: String = "",
    val summary: String = "",
    val notes: String = "",
) {
    /** True when every whitespace-separated term of [query] occurs (case-insensitively) in the entry's text. */
    fun matches(query: String): Boolean {
        // Fields are joined by spaces, so a term (which holds no whitespace) cannot match across
        // two fields. The summary, url and rich fields are not searched.
        val hay = buildString {
            append(title); append(' '); append(abstractText); append(' ')
            append(notes); append(' '); append(authors.joinToString(" "))
            append(' '); append(arxivId)
        }
        // A blank query leaves no terms, and all() on an empty list is true, so it matches every
        // entry. Terms may appear in any order, even inside longer words.
        return query.split(Regex("\\s+")).filter { it.isNotBlank() }
            .all { hay.contains(it, ignoreCase = true) }
    }
}
