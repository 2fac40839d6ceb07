/*
 * Draws one recommendation from items as a card in a lazy list, chosen by index. Tapping the card
 * flips an open flag, and the abstract is shown only while that flag is set. The two buttons hand
 * off elsewhere: the first calls vm.openDigest for the source feed, and the second opens the arXiv
 * page through uri.
 */
package app.norsalio

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

class RecommendedListItem(
    private val items: List<Recommendation>,
    private val vm: MainViewModel,
    private val uri: UriHandler
) {
@Composable
operator fun invoke(scope: LazyItemScope, index: Int) {
    val r = items[index]
    // Keying on r.id resets the flag whenever a different recommendation lands at this index, so
    // an expanded state never carries over to another item.
    var open by rememberSaveable(r.id) { mutableStateOf(false) }
    Card(Modifier.fillMaxWidth().clickable { open = !open }) {
        Column(
            Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Only the first ten characters of created reach dayLabel; a shorter string is passed
            // whole.
            Text(
                "From ${r.from.name} · ${dayLabel(r.created.take(10))}",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium
            )
            Text(
                rich(r.titleRich, r.title),
                style = MaterialTheme.typography.titleMedium
            )
            // An empty author list drops this line entirely, and long lists are cut to two lines
            // with an ellipsis.
            if (r.authors.isNotEmpty()) {
                Text(
                    shortAuthors(r.authors),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // A null digestDate selects the fallback text instead of a day label.
            Text(
                r.digestDate?.let { "In your digest for ${dayLabel(it)}" }
                    ?: "Opens your next digest",
                style = MaterialTheme.typography.bodySmall
            )
            // A blank abstract is never shown, so tapping such a card changes nothing visible.
            if (open && r.abstractText.isNotBlank()) {
                Text(
                    rich(r.abstractRich, r.abstractText),
                    style = MaterialTheme.typography.bodyMedium,
                    fontFamily = FontFamily.Serif,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // r.digestDate is passed as is, so it may be null.
                OutlinedButton(
                    onClick = { vm.openDigest(r.from, r.digestDate) },
                    content = { Text("Open its feed") }
                )
                TextButton(
                    onClick = { uri.openUri(r.url) },
                    content = { Text("arXiv page") }
                )
            }
        }
    }
}
}
