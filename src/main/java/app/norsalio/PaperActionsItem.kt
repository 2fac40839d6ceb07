/*
 * Lays out a paper's action row: an audio button, like and dislike buttons, and buttons to open
 * the PDF or the paper's page. Clicks go to MainViewModel methods keyed by arxivId. What the row
 * shows comes only from the paper fields and the fetchingPdf flag passed in, so it changes only
 * when the caller recomposes with new values.
 */
package app.norsalio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import java.io.File

@Composable
internal fun LazyItemScope.PaperActionsItem(
    paper: Paper,
    viewModel: MainViewModel,
    fetchingPdf: Boolean,
    onReadPdf: (File) -> Unit,
    uriHandler: UriHandler,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The audio control has three cases: an audioUrl means audio exists and can be played;
        // otherwise audioStatus chooses between a waiting state and an offer to generate it.
        if (paper.audioUrl != null) {
            Button(onClick = { viewModel.playPapers(paper.arxivId) }) {
                Text("Play")
            }
        } else {
            if (paper.audioStatus == "making") {
                // Audio is being generated; show a disabled placeholder button.
                OutlinedButton(onClick = {}, enabled = false) {
                    Text("Making audio…")
                }
            } else {
                // Any audioStatus other than "making" lands here and offers to start generation.
                Button(onClick = { viewModel.makeAudio(paper.arxivId) }) {
                    Text("Make audio")
                }
            }
        }
        val chosenTint = MaterialTheme.colorScheme.primary
        // Unrated icons use onSurfaceVariant faded to 60% alpha, so the chosen rating, tinted
        // primary, stands out.
        val neutralTint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
        // Each click sends "up" even when it is already recorded; the tint follows paper.myRating
        // alone.
        IconButton(onClick = { viewModel.feedback(paper.arxivId, "up") }) {
            val tint = if (paper.myRating == "up") chosenTint else neutralTint
            Icon(Icons.Filled.ThumbUp, contentDescription = "Like", tint = tint)
        }
        IconButton(onClick = { viewModel.feedback(paper.arxivId, "down") }) {
            val tint = if (paper.myRating == "down") chosenTint else neutralTint
            Icon(Icons.Filled.ThumbDown, contentDescription = "Dislike", tint = tint)
        }
        // The weighted spacer takes the leftover width and pushes the PDF and browser buttons to
        // the row's end.
        Spacer(Modifier.weight(1f))
        if (fetchingPdf) {
            // While fetchingPdf is true, a fixed 48dp box holds the small spinner centred in place
            // of the PDF button.
            Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            }
        } else {
            // openPdf is given onReadPdf, which takes a File, so what happens with the fetched
            // file is left to the caller.
            IconButton(onClick = { viewModel.openPdf(paper.arxivId, onReadPdf) }) {
                Icon(Icons.Filled.PictureAsPdf, contentDescription = "Read PDF")
            }
        }
        // Opens paper.url through the supplied UriHandler.
        IconButton(onClick = { uriHandler.openUri(paper.url) }) {
            Icon(Icons.Filled.OpenInBrowser, contentDescription = "Open in browser")
        }
    }
}
