/*
 * Wraps a captured string in a composable callable that draws it as one line of medium label text,
 * cut short with an ellipsis when it does not fit.
 */
package app.norsalio

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class BadgeTextLambda(
    private val text: String
) {
    @Composable
    operator fun invoke() {
        // maxLines = 1 stops the text from wrapping, so any overflow shows as a trailing ellipsis.
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            style = MaterialTheme.typography.labelMedium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
