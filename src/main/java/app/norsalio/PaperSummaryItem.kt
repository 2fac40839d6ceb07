/*
 * Renders the summary section: a heading, the summary text, then any non-blank context in italics
 * below it.
 */
package app.norsalio

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.PaperSummaryItem(
    paper: Paper,
) {
    SectionTitle("Summary")
    // isBlank treats empty and whitespace-only text alike, so both show the fallback.
    Text(if (paper.summary.isBlank()) "No summary." else paper.summary)
    if (!paper.context.isBlank()) {
        Text(
            paper.context,
            modifier = Modifier.padding(top = 8.dp),
            fontStyle = FontStyle.Italic,
        )
    }
}
