/*
 * Shows the expanded player as a modal bottom sheet: a close row, an art panel, the title, a
 * scrollable caption and a transport row. Playback state comes from PlayerUi, while the optional
 * Paper supplies the figure and summary. User actions go to MainViewModel, except that dismissing
 * the sheet only reports through onClose and opening the paper goes through onOpenPaper. The outer
 * transport buttons adapt to player.hasSentences, stepping by sentence when it is true and seeking
 * otherwise.
 */
package app.norsalio

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/** Big player sheet: art, caption and full transport controls. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlayerSheet(viewModel: MainViewModel, player: PlayerUi, paper: Paper?, onOpenPaper: (String) -> Unit, onClose: () -> Unit) {
    // Visibility belongs to the caller: a swipe or scrim tap only invokes onClose, and the caller
    // decides whether to stop showing the sheet.
    ModalBottomSheet(
        onDismissRequest = onClose,
        containerColor = MaterialTheme.colorScheme.background,
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(20.dp)) {
            // The weighted spacer pushes the single close button to the right edge.
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Spacer(Modifier.weight(1f))
                // This goes to viewModel.closePlayer, not onClose, so it acts on playback rather
                // than just on the sheet.
                IconButton(onClick = viewModel::closePlayer) { Icon(Icons.Filled.Close, "Stop") }
            }
            // Art panel — click to open the paper page. Falls back to a typographic block
            // when there's no figure.
            Box(
                modifier = Modifier.fillMaxWidth().heightIn(min = 180.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(MaterialTheme.colorScheme.secondaryContainer)
                    .let { if (paper?.figure != null) it.clickable { onOpenPaper(player.paperId ?: "") } else it },
                contentAlignment = Alignment.Center,
            ) {
                // The same paper?.figure != null test gates both the click handler above and this
                // image, so the panel is clickable only while a figure is shown. If player.paperId
                // is null, the click passes an empty string to onOpenPaper.
                if (paper?.figure != null) {
                    // The figure URL goes through ArxivApi.normalizeUrl before Coil loads it.
                    // ContentScale.Fit keeps the whole figure visible inside at most 260dp of
                    // height, over the secondaryContainer background of a panel at least 180dp
                    // tall.
                    AsyncImage(
                        model = ArxivApi.normalizeUrl(paper.figure),
                        contentDescription = "Open the paper page",
                        modifier = Modifier.fillMaxWidth().heightIn(max = 260.dp),
                        contentScale = ContentScale.Fit,
                    )
                } else {
                    // Without a figure, the title fills the panel centered, or empty text when
                    // title is null.
                    Text(
                        player.title ?: "",
                        modifier = Modifier.padding(20.dp),
                        style = MaterialTheme.typography.titleLarge,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            Spacer(Modifier.height(14.dp))
            // A one-line, ellipsized title label sits above the caption.
            Text(player.title ?: "", maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Caption: the paper's summary, or the player's subtitle when the summary is
            // missing or blank.
            Surface(modifier = Modifier.fillMaxWidth().heightIn(max = 240.dp)) {
                // Example: a summary of only spaces fails takeIf, so the subtitle is shown, and if
                // that is null too the text is empty. Because verticalScroll comes before padding,
                // the padding scrolls with the text, and long summaries scroll inside the 240dp
                // cap instead of growing the sheet.
                Text(
                    paper?.summary?.takeIf { it.isNotBlank() } ?: player.subtitle ?: "",
                    modifier = Modifier
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    style = MaterialTheme.typography.bodyLarge, fontFamily = FontFamily.Serif,
                )
            }
            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                Spacer(Modifier.weight(1f))
                // The action and the icon below branch on the same hasSentences flag, so they
                // always agree. Without sentences, the button calls seekBy(-10), matching the
                // "Back 10 seconds" label.
                IconButton(onClick = { if (player.hasSentences) viewModel.skipPrevSentence() else viewModel.seekBy(-10) }) {
                    if (player.hasSentences) {
                        Icon(Icons.Filled.FastRewind, "Back one sentence", Modifier.size(40.dp))
                    } else {
                        Icon(Icons.Filled.Replay10, "Back 10 seconds", Modifier.size(40.dp))
                    }
                }
                // At 44dp, play/pause is drawn larger than the 40dp side buttons so it stands out
                // as the main control.
                IconButton(onClick = viewModel::togglePlay) {
                    Icon(if (player.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        if (player.isPlaying) "Pause" else "Play", Modifier.size(44.dp))
                }
                // This mirrors the back button, calling skipNextSentence or seekBy(10) under the
                // same flag.
                IconButton(onClick = { if (player.hasSentences) viewModel.skipNextSentence() else viewModel.seekBy(10) }) {
                    if (player.hasSentences) {
                        Icon(Icons.Filled.FastForward, "Forward one sentence", Modifier.size(40.dp))
                    } else {
                        Icon(Icons.Filled.Forward10, "Forward 10 seconds", Modifier.size(40.dp))
                    }
                }
                // Together with the leading weighted spacer, this centers the three transport
                // buttons in the row.
                Spacer(Modifier.weight(1f))
                Spacer(Modifier.height(6.dp))
            }
        }
    }
}
