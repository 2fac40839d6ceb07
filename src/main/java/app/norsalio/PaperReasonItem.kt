/*
 * Shows the paper's reason text in italics, with no heading or divider.
 */
package app.norsalio

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontStyle

@Composable
internal fun LazyItemScope.PaperReasonItem(
    paper: Paper,
) {
    Text(paper.reason, fontStyle = FontStyle.Italic)
}
