package app.norsalio

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// The library table's columns, left to right, and their share of the width.
private val columns = listOf(LibrarySort.TITLE, LibrarySort.AUTHOR, LibrarySort.PUBLISHED, LibrarySort.ADDED)

private fun LibrarySort.width() = when (this) {
    LibrarySort.TITLE -> 3f
    LibrarySort.AUTHOR -> 1.5f
    else -> 1f
}

/** The column labels; tapping one sorts by it, tapping the sorted one again reverses it. */
@Composable
fun TableHeader(sort: LibrarySort, ascending: Boolean, sortBy: (LibrarySort) -> Unit) {
    Surface(color = MaterialTheme.colorScheme.surfaceContainer) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            columns.forEach { col ->
                Row(
                    Modifier.weight(col.width()).clickable { sortBy(col) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        col.label,
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = if (col == sort) FontWeight.Bold else null,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (col == sort) {
                        Icon(
                            if (ascending) Icons.Filled.ArrowUpward else Icons.Filled.ArrowDownward,
                            if (ascending) "Ascending" else "Descending",
                            Modifier.size(14.dp),
                        )
                    }
                }
            }
            Box(Modifier.size(32.dp))
        }
    }
}

private fun firstAuthor(entry: LibraryEntry) = entry.authors.firstOrNull().orEmpty()

@Composable
private fun RowScope.Cell(text: String, col: LibrarySort) {
    Text(
        text,
        Modifier.weight(col.width()).padding(end = 8.dp),
        style = MaterialTheme.typography.bodySmall,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
}

/** A saved paper as a table row (wide screens); the last cell tells whether its PDF is on the phone. */
@Composable
fun TableRow(entry: LibraryEntry, onPhone: Boolean, fetching: Boolean, modifier: Modifier = Modifier) {
    Row(modifier.padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            rich(entry.titleRich, entry.title),
            Modifier.weight(LibrarySort.TITLE.width()).padding(end = 8.dp),
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Cell(firstAuthor(entry), LibrarySort.AUTHOR)
        Cell(entry.published.take(10), LibrarySort.PUBLISHED)
        Cell(entry.added.take(10), LibrarySort.ADDED)
        Box(Modifier.size(32.dp), contentAlignment = Alignment.Center) {
            if (fetching) {
                CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            } else if (onPhone) {
                Icon(Icons.Filled.PictureAsPdf, "PDF on the phone", Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
            }
        }
    }
}

/** A saved paper in two or three lines (narrow screens). */
@Composable
fun DenseRow(entry: LibraryEntry, fetching: Boolean, modifier: Modifier = Modifier) {
    Column(modifier.padding(horizontal = 16.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            rich(entry.titleRich, entry.title),
            style = MaterialTheme.typography.titleSmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            listOf(shortAuthors(entry.authors), entry.published.take(10)).filter { it.isNotBlank() }.joinToString(" · "),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (entry.notes.isNotBlank()) {
            Text(entry.notes, style = MaterialTheme.typography.bodySmall, fontStyle = FontStyle.Italic, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (fetching) LinearProgressIndicator(Modifier.fillMaxWidth())
    }
}
