/*
 * Lets the user edit whom they follow and how much each person's papers weigh, keeping the edits
 * in a local list until they are saved. FollowingScreen copies the profile's followed people into
 * a state list and renders one item per entry plus an add button. Save sends the whole list to the
 * view model's updateProfile. The list counts as changed whenever it no longer equals the
 * profile's list, and that gates both Save and the discard prompt on back. FollowedCard and
 * WeightSlider show one person with three per-person weights, where a null weight means the shared
 * default, and FollowDialog builds a new entry.
 */
package app.norsalio

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FollowingScreen(
    vm: MainViewModel,
    me: Me,
    snackbar: SnackbarHostState,
    onDone: () -> Unit,
) {
    // Both flows are collected as state, so the screen recomposes when options load or when a save
    // starts or ends.
    val options by vm.options.collectAsState()
    val busy by vm.busy.collectAsState()
    // Until options arrive (null), default-constructed Options supply the weights passed to each
    // item.
    val opts = options ?: Options()
    val base = me.profile.following

    // Working copy of the followed people; reset when the user changes.
    val list = remember(me.id) { base.toMutableStateList() }
    // These flags drive the add dialog and the discard prompt; they are remembered without a key,
    // so recomposition keeps them.
    var adding by remember { mutableStateOf(false) }
    var confirmLeave by remember { mutableStateOf(false) }
    // Leaving with unsaved edits asks first.
    val dirty = list.toList() != base
    // Dirtiness is element-wise equality against the profile's list, so changing a weight and
    // setting it back makes the list clean again. System back follows the same rule as the toolbar
    // arrow: with unsaved edits it opens the prompt instead of leaving.
    BackHandler { if (dirty) confirmLeave = true else onDone() }

    // Save passes a toList snapshot of the working list and is enabled only while dirty and not
    // busy, so it cannot be pressed again during a running save.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("People you follow") },
                navigationIcon = {
                    IconButton(onClick = { if (dirty) confirmLeave = true else onDone() }) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Back",
                        )
                    }
                },
                actions = {
                    TextButton(
                        onClick = { vm.updateProfile(me, following = list.toList()) },
                        enabled = dirty && !busy,
                    ) { Text("Save") }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { pad ->
        LazyColumn(
            modifier = Modifier.padding(pad).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The header item always comes first; the progress bar appears under the explanation
            // only while busy.
            item {
                Text(
                    "Digests show papers authored by people you follow.",
                    style = MaterialTheme.typography.bodySmall,
                )
                if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            // The empty-state text is added only when the working list is empty; the add button
            // still follows it.
            if (list.isEmpty()) {
                item {
                    Text(
                        "You don't follow anyone yet. Add people whose papers you want " +
                            "in your digest.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // The key joins position and name, for example "0:Jane Doe", so keys stay unique even
            // if two entries share a name. Each item is drawn by FollowingItemContent with the
            // working list, the user and the shared weights.
            itemsIndexed(list, key = { i, f -> "$i:${f.name}" }) { i, _ ->
                FollowingItemContent(list, me, opts.followingWeights, list)(this, i)
            }
            // The add button is the last item, so it follows however many people are listed.
            item {
                OutlinedButton(onClick = { adding = true }, modifier = Modifier.fillMaxWidth()) {
                    Text("Add someone")
                }
            }
        }
    }

    // The dialog gets the current names for its duplicate check. A confirmed person is appended to
    // the working list, which makes the list dirty until it is saved.
    if (adding) {
        FollowDialog(
            names = list.map { it.name },
            onAdd = { person ->
                list.add(person)
                adding = false
            },
            onCancel = { adding = false },
        )
    }

    // Leave closes the prompt and calls onDone without saving; Stay or tapping outside only closes
    // the prompt.
    if (confirmLeave) {
        AlertDialog(
            onDismissRequest = { confirmLeave = false },
            confirmButton = {
                TextButton(onClick = { confirmLeave = false; onDone() }) { Text("Leave") }
            },
            dismissButton = {
                TextButton(onClick = { confirmLeave = false }) { Text("Stay") }
            },
            title = { Text("Discard your changes?") },
            text = { Text("The people you followed were not saved.") },
        )
    }
}

/**
 * Renders the card for one followed person: name, a facts line, a remove button and three weight
 * sliders. Every edit leaves through onChange as a copy of followed with one field replaced, so
 * the caller owns the state.
 */
@Composable
internal fun FollowedCard(
    followed: Followed,
    papers: Int?,
    weights: FollowingWeights,
    onChange: (Followed) -> Unit,
    onRemove: () -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(start = 16.dp, top = 8.dp, end = 4.dp, bottom = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(
                        followed.name,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // The ORCID part appears only when it is not blank, and a null paper count
                    // reads as not read yet. For example, a blank ORCID with 3 papers gives just
                    // "3 papers found"; otherwise the parts are joined with a middle dot.
                    val facts = buildList {
                        followed.orcid.takeIf { it.isNotBlank() }?.let { add("ORCID $it") }
                        add(
                            when {
                                papers == null -> "papers not read yet"
                                papers == 1 -> "1 paper found"
                                else -> "$papers papers found"
                            },
                        )
                    }
                    Text(
                        facts.joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Removal is left to the caller; the card keeps no state of its own.
                IconButton(onClick = onRemove) {
                    Icon(
                        Icons.Filled.Close,
                        contentDescription = "Stop following ${followed.name}",
                    )
                }
            }
            Column(Modifier.padding(end = 12.dp)) {
                // Each slider falls back to its matching shared default (first, author or cites)
                // while the person's own value is null.
                WeightSlider("First author", followed.wFirst, weights.first, weights) {
                    onChange(followed.copy(wFirst = it))
                }
                WeightSlider("Co-author (not first)", followed.wAuthor, weights.author, weights) {
                    onChange(followed.copy(wAuthor = it))
                }
                WeightSlider("Cites their work", followed.wCites, weights.cites, weights) {
                    onChange(followed.copy(wCites = it))
                }
                // Reset appears only when at least one weight is set. It sets all three back to
                // null so the shared defaults apply again.
                val custom = followed.wFirst != null || followed.wAuthor != null || followed.wCites != null
                if (custom) {
                    TextButton(onClick = {
                        onChange(followed.copy(wFirst = null, wAuthor = null, wCites = null))
                    }) { Text("Reset to defaults") }
                }
            }
        }
    }
}

/**
 * One per-person weight. `null` means the shared default is used; the label
 * then shows that default and says so.
 */
@Composable
private fun WeightSlider(
    label: String,
    value: Double?,
    fallback: Double,
    weights: FollowingWeights,
    onChange: (Double) -> Unit,
) {
    // The label takes the remaining width, which pushes the value text to the right end of the
    // row.
    Row(
        Modifier.fillMaxWidth().padding(top = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        // Two decimals, then trailing zeros and a bare decimal separator (dot or comma, as the
        // locale writes it) are trimmed: 1.50 shows as "1.5", 2.00 as "2", 0.25 stays "0.25".
        val shown = "%.2f".format(value ?: fallback).trimEnd('0').trimEnd('.', ',')
        // A null value shows the fallback in a muted colour with a default tag; a set value shows
        // in the primary colour.
        Text(
            if (value == null) "$shown · default" else shown,
            style = MaterialTheme.typography.labelLarge,
            color = if (value == null) MaterialTheme.colorScheme.onSurfaceVariant
                else MaterialTheme.colorScheme.primary,
        )
    }
    // steps counts the stops between the two ends: with max 3 and step 0.25, 3 / 0.25 = 12, minus
    // 1 gives 11, so there are 13 positions from 0 to 3. A raw position snaps to the nearest
    // multiple of step: 1.13 / 0.25 = 4.52 rounds to 5, giving 1.25. Once moved, the value is
    // non-null and no longer shows as default.
    Slider(
        value = (value ?: fallback).toFloat(),
        onValueChange = {
            // Snap to the step grid
            val snapped = (it / weights.step).roundToInt() * weights.step
            onChange(snapped)
        },
        valueRange = 0f..weights.max.toFloat(),
        steps = (weights.max / weights.step).roundToInt() - 1,
    )
}

@Composable
private fun FollowDialog(names: List<String>, onAdd: (Followed) -> Unit, onCancel: () -> Unit) {
    // The field state is remembered inside the dialog, so it is dropped when the dialog closes and
    // every opening starts empty.
    var name by remember { mutableStateOf("") }
    var orcid by remember { mutableStateOf("") }
    var idsText by remember { mutableStateOf("") }
    // The typed name is trimmed and compared ignoring case, so "  jane doe" matches an existing
    // "Jane Doe".
    val duplicate = names.any { it.equals(name.trim(), ignoreCase = true) }
    // Add is enabled only for a non-blank, non-duplicate name. The name and ORCID are trimmed. The
    // ids text is split on commas, each part is trimmed and empty parts are dropped: "a, ,b" gives
    // [a, b], and an empty field gives an empty list.
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            TextButton(
                enabled = name.isNotBlank() && !duplicate,
                onClick = {
                    onAdd(
                        Followed(
                            name.trim(),
                            orcid = orcid.trim(),
                            extraArxivIds = idsText.split(',').map { it.trim() }.filter { it.isNotEmpty() },
                        ),
                    )
                },
            ) { Text("Add") }
        },
        dismissButton = { TextButton(onClick = onCancel) { Text("Cancel") } },
        title = { Text("Add someone to follow") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The error flag and the supporting text follow duplicate on every keystroke.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Name") },
                    isError = duplicate,
                    supportingText = {
                        if (duplicate) Text("You already follow this author.")
                    },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
                )
                OutlinedTextField(
                    value = orcid,
                    onValueChange = { orcid = it },
                    label = { Text("ORCID (optional)") },
                    singleLine = true,
                )
                // The field is not single-line, so a long comma-separated list of ids can wrap.
                OutlinedTextField(
                    value = idsText,
                    onValueChange = { idsText = it },
                    label = { Text("Or ADS ids of their papers (optional)") },
                    placeholder = { Text("2020ApJ…, 1998AJ…") },
                )
                Text(
                    "Their papers are found when you save. New people start with " +
                        "the default weights.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
    )
}
