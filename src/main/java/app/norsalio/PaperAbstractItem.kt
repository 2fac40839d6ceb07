/*
 * Renders a paper's abstract section in a list: a divider, a section heading, then the abstract
 * body in a serif font, built by rich from the rich and plain abstract fields.
 */
package app.norsalio

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily

@Composable
internal fun LazyItemScope.PaperAbstractItem(
    paper: Paper,
) {
    HorizontalDivider()
    SectionTitle("Abstract")
    Text(
        rich(paper.abstractRich, paper.abstractText),
        fontFamily = FontFamily.Serif,
        style = MaterialTheme.typography.bodyLarge,
    )
}
