package app.norsalio

// How the library lists its papers.
enum class LibrarySort(val label: String) {
    ADDED("Date saved"),
    PUBLISHED("Date posted"),
    AUTHOR("First author"),
    TITLE("Title");

    // The name and title axes start ascending; the date axes do not.
    val startsAscending: Boolean
        get() = this == AUTHOR || this == TITLE

    // Ascending field order; authors compare by the first author's last word,
    // names and titles case-insensitively.
    val order: Comparator<LibraryEntry>
        get() = when (this) {
            ADDED -> compareBy { it.added }
            PUBLISHED -> compareBy { it.published }
            // Only the last space-separated word counts, so "de la Cruz" sorts under "cruz". A
            // paper with no authors gets an empty key and sorts first ascending.
            AUTHOR ->
                compareBy { it.authors.firstOrNull()?.substringAfterLast(' ')?.lowercase().orEmpty() }
            TITLE -> compareBy { it.title.lowercase() }
        }
}
