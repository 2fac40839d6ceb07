package app.norsalio

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

private val dayFormat = DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH)

/** "Today", "Yesterday" or e.g. "Mon 14 Dec" for an ISO date; anything else is shown as given. */
fun dayLabel(date: String, today: LocalDate = LocalDate.now()): String {
    val d = runCatching { LocalDate.parse(date) }.getOrNull() ?: return date
    return when (d) {
        today -> "Today"
        today.minusDays(1) -> "Yesterday"
        else -> d.format(dayFormat)
    }
}

/** Up to three authors in full, else the first two and "et al.". */
fun shortAuthors(authors: List<String>): String =
    if (authors.size <= 3) authors.joinToString(", ") else authors.take(2).joinToString(", ") + " et al."
