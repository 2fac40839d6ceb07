package app.norsalio

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal class DayBarLabelLambda(
    private val d: String,
    private val date: String
) {
    @Composable
    operator fun invoke() {
        Text(
            dayLabel(d),
            fontWeight = if (d == date) FontWeight.Bold else null
        )
    }
}
