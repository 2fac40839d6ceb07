/*
 * Renders a bar for one paper with a microphone button and a scrolling line of text. The button
 * passes the paper's id to the caller's askByVoice. The text comes from the view model's answer
 * flow, collected as Compose state so each new answer recomposes the bar.
 */
package app.norsalio

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The PDF reader's bottom bar: ask about the paper by voice, and the answer's text as it arrives. */
@Composable
fun VoiceAskBar(vm: MainViewModel, arxivId: String, askByVoice: (String) -> Unit) {
    val answer by vm.answer.collectAsState()
    // The answer is shared across papers, so an answer for any other paper is ignored and the bar
    // shows its prompt instead.
    val current = answer?.takeIf { it.arxivId == arxivId }
    Surface(tonalElevation = 3.dp) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { askByVoice(arxivId) }) { Icon(Icons.Filled.Mic, "Ask by voice") }
            // While the answer text is still empty the question shows in its place. The height cap
            // with vertical scrolling keeps a long answer from growing the bar past 120 dp.
            Text(
                current?.let { it.text.ifEmpty { it.question } } ?: "Ask about this paper by voice",
                Modifier.weight(1f).heightIn(max = 120.dp).verticalScroll(rememberScrollState()),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
