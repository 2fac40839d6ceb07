/*
 * Draws one day's label through dayLabel, in bold only when the day string equals the selected
 * one; otherwise the weight is null and the default style applies.
 */
package app.norsalio

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal class DayBarLabelLambda(
    private val day: String,
    private val selected: String
) {
    @Composable
    operator fun invoke() {
        Text(
            dayLabel(day),
            fontWeight = if (day == selected) FontWeight.Bold else null
        )
    }
}
