/*
 * Draws a full-width, padded, centered message that quotes the current search query, as a
 * lazy-list item. The query is read from shared mutable state during composition, so the text
 * follows changes to the query.
 */
package app.norsalio

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** List item shown when the current search query filters out every entry. */
internal class NoMatchesText(
    private val query: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Content()
    }

    @Composable
    private fun Content() {
                    // An empty query still renders, as a pair of empty quotation marks.
                    Text(
                        text = "Nothing matches “${query.value}”.",
                        modifier = Modifier.fillMaxWidth().padding(32.dp),
                        textAlign = TextAlign.Center,
                    )
        }

}
