/*
 * Renders the settings screen from MainViewModel's config, me and storage flows. Each control
 * copies the current config with one field changed and passes it to saveSettings, so the screen
 * keeps no settings of its own, only the flag for the confirm dialog. Storage figures are
 * requested when the screen enters. Clearing the cache goes through that dialog before clearCache
 * runs. Until config has loaded, only the top bar is shown.
 */
package app.norsalio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp

// How many days of audio the phone may keep.
private val AUDIO_DAY_CHOICES = listOf(3, 7, 14, 30)

/** Preferences, the phone's cache, the people followed, and signing out. */
@OptIn(ExperimentalMaterial3Api::class, androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
fun SettingsScreen(vm: MainViewModel, snackbar: SnackbarHostState, onBack: () -> Unit, onFollowing: () -> Unit) {
    val config by vm.config.collectAsState()
    val me by vm.me.collectAsState()
    val storage by vm.storage.collectAsState()
    // Plain remember, not rememberSaveable, so an open confirm dialog is not kept across activity
    // recreation.
    var confirmClear by remember { mutableStateOf(false) }
    val uri = LocalUriHandler.current
    // Runs on entry to the screen; storage stays null, and its line stays hidden, until
    // loadStorage fills it.
    LaunchedEffect(Unit) { vm.loadStorage() }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        val c = config ?: return@Scaffold
        // Everything below reads c, the non-null config. While config is null, the return above
        // leaves the body empty.
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (c.email.isNotBlank()) Text("Signed in as ${c.email}", style = MaterialTheme.typography.bodyMedium)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Answer questions later")
                    Text(
                        "Questions are queued and answered in the paper's Q&A instead of streaming.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The switch keeps no state of its own; it shows c.answerLater, so its position
                // follows the config flow after saveSettings.
                Switch(c.answerLater, { vm.saveSettings(c.copy(answerLater = it)) })
            }
            HorizontalDivider()
            Text("Keep audio on the phone for")
            // The saved value is merged into the fixed choices, so a value outside them still gets
            // a chip and shows as selected. For example, audioDays 10 gives chips 3, 7, 10, 14 and
            // 30.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                (AUDIO_DAY_CHOICES + c.audioDays).distinct().sorted().forEach { n ->
                    FilterChip(
                        selected = n == c.audioDays,
                        onClick = { vm.saveSettings(c.copy(audioDays = n)) },
                        label = { Text("$n days") },
                    )
                }
            }
            Text("Download the PDFs of the top papers")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Int.MAX_VALUE in the choices is labelled "no limit". Unlike the audio chips, no
                // saved value is merged in here, so a chip is selected only if autoPdfs equals one
                // of AUTO_PDF_CHOICES.
                ServerConfig.AUTO_PDF_CHOICES.forEach { n ->
                    FilterChip(
                        selected = n == c.autoPdfs,
                        onClick = { vm.saveSettings(c.copy(autoPdfs = n)) },
                        label = { Text(if (n == Int.MAX_VALUE) "no limit" else "$n") },
                    )
                }
            }
            HorizontalDivider()
            Text("Storage")
            storage?.let {
                // bytes divided by 1e6 gives decimal megabytes to one place, so 12,345,678 bytes
                // shows as 12.3 MB in an English locale.
                Text(
                    "${it.days} days cached, ${it.withAudio} with audio · %.1f MB".format(it.bytes / 1e6),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Only raises the flag; the dialog below does the clearing.
            OutlinedButton(onClick = { confirmClear = true }) { Text("Clear") }
            HorizontalDivider()
            // Disabled until the me flow holds a value.
            OutlinedButton(onClick = onFollowing, enabled = me != null) { Text("People you follow") }
            // The address is c.base with "privacy" appended directly, so it forms a path only if
            // base ends with a slash.
            TextButton(onClick = { uri.openUri("${c.base}privacy") }) { Text("Privacy") }
            Button(onClick = { vm.signOut() }, modifier = Modifier.fillMaxWidth()) { Text("Sign out") }
        }
    }
    // Drawn after the Scaffold, over the whole screen. Dismissing and both buttons reset the flag;
    // only Clear then calls clearCache.
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            title = { Text("Clear the cache?") },
            text = { Text("Cached digests, audio and PDFs are deleted; the next sync fetches them again.") },
            confirmButton = { TextButton(onClick = { confirmClear = false; vm.clearCache() }) { Text("Clear") } },
            dismissButton = { TextButton(onClick = { confirmClear = false }) { Text("Cancel") } },
        )
    }
}
