/*
 * Renders a compact player strip from a PlayerUi snapshot and keeps no state of its own, so every
 * visual change comes from a new PlayerUi passed in by the caller. Tapping the surface calls
 * onOpenSheet, while each button calls a MainViewModel action instead. Those buttons handle their
 * own clicks, so pressing one does not also open the sheet.
 */
package app.norsalio

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun PlayerBar(viewModel: MainViewModel, player: PlayerUi, onOpenSheet: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        tonalElevation = 6.dp,
        onClick = onOpenSheet,
    ) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp)) {
                // The icon and its content description both switch on player.isPlaying, so the
                // button shows the action a tap would take.
                IconButton(onClick = viewModel::togglePlay) {
                    Icon(
                        if (player.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        if (player.isPlaying) "Pause" else "Play",
                    )
                }
                // weight(1f) gives the text column all the width left by the buttons, so long
                // titles ellipsize instead of pushing the controls off screen. A null title shows
                // as empty text, and a null subtitle drops its line entirely.
                Column(modifier = Modifier.weight(1f).padding(horizontal = 4.dp)) {
                    Text(player.title ?: "", maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelLarge)
                    player.subtitle?.let { Text(it, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelSmall) }
                }
                // Sentence skipping is offered only when hasSentences is true. Otherwise the bar
                // has no skip controls at all, unlike the sheet, which falls back to ten-second
                // seeks.
                if (player.hasSentences) {
                    IconButton(onClick = { viewModel.skipPrevSentence() }) { Icon(Icons.Filled.SkipPrevious, "Previous sentence") }
                    IconButton(onClick = { viewModel.skipNextSentence() }) { Icon(Icons.Filled.SkipNext, "Next sentence") }
                }
                // This calls closePlayer directly rather than any dismissal callback.
                IconButton(onClick = { viewModel.closePlayer() }) { Icon(Icons.Filled.Close, "Stop") }
            }
        }
    }
}
