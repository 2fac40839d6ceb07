/*
 * Renders the top block of a digest list item: a note about where the day's audio is kept, then
 * buttons to play all papers or the briefing. It reads the sync flag from a State, so a sync
 * starting or ending recomposes the item. It then asks the view model again whether the audio is
 * on the phone. Both buttons start playback on the view model first and then open the player.
 */
package app.norsalio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class DigestItemContent(
    private val digest: Digest,
    private val syncing: State<Boolean>,
    private val vm: MainViewModel
) {
    @Composable
    fun LazyItemScope.invoke() {
        val isSyncing: Boolean = syncing.value
        // Re-checked whenever the digest changes or a sync starts/finishes.
        val audioOnPhone = remember(digest, isSyncing) { vm.audioOnPhone(digest) }
        // If no paper has an audio URL, the server-expiry note shows. Otherwise the streaming note
        // shows only when audioOnPhone is false.
        if (digest.papers.any { it.audioUrl != null }) {
            if (!audioOnPhone) {
                Text("Audio for this day isn't on the phone; it streams from your server.", modifier = Modifier.padding(bottom = 6.dp), style = MaterialTheme.typography.bodySmall)
            }
        } else {
            Text("This day's audio is no longer kept on the server. Open a paper and tap Make audio to have it recorded again (about a minute each).", modifier = Modifier.padding(bottom = 6.dp), style = MaterialTheme.typography.bodySmall)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // This is the same test as the note above, so Play all is disabled exactly when the
            // expiry note is shown.
            val enabled = digest.papers.any { it.audioUrl != null }
            Button(onClick = {
                vm.playPapers()
                vm.openPlayer()
            }, enabled = enabled) {
                Text("Play all")
            }
            OutlinedButton(onClick = {
                vm.playBriefing()
                vm.openPlayer()
            }, enabled = digest.briefingAudioUrl != null) {
                Text("Briefing")
            }
        }
    }
}
