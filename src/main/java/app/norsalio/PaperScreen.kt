/*
 * Renders the detail screen for one paper from MainViewModel's state flows and sends its own
 * actions back through the view model. PaperScreen looks the paper up, lays out its sections in a
 * LazyColumn and hands the Q&A part to AskSection, which holds the question being typed. Going
 * back, reading the PDF, the friends picker and voice input are left to the callbacks the caller
 * passes in. History is loaded when a paper id is first shown, and AskSection shows a streaming
 * answer only if its arxivId matches this screen.
 */
package app.norsalio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.io.File

/** One paper: why it was picked, actions, summary, questions and the abstract. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PaperScreen(
    vm: MainViewModel,
    arxivId: String,
    snackbar: SnackbarHostState,
    onBack: () -> Unit,
    onReadPdf: (File) -> Unit,
    onFriends: () -> Unit,
    askByVoice: (String) -> Unit,
) {
    val digest by vm.digest.collectAsState()
    val library by vm.library.collectAsState()
    val fetching by vm.fetching.collectAsState()
    // Keyed on digest and library so the lookup runs again whenever either flow emits. A new
    // digest or a library change can change what vm.paper finds; without these keys the first
    // result would stay on screen.
    val paper = remember(arxivId, digest, library) { vm.paper(arxivId) }
    val uriHandler = LocalUriHandler.current
    // Keyed on arxivId only, so recompositions don't reload the history but opening a different
    // paper does.
    LaunchedEffect(arxivId) { vm.loadHistory(arxivId) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(arxivId) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                },
                actions = { RecommendButton(vm, arxivId, onFriends) },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        if (paper == null) {
            // The Scaffold, with its top bar and back button, stays in place so the user can
            // leave; the early return skips the list.
            Text("This paper isn't on the phone.", Modifier.padding(padding).padding(16.dp))
            return@Scaffold
        }
        LazyColumn(
            Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                Text(rich(paper.titleRich, paper.title), style = MaterialTheme.typography.headlineSmall)
                Text(
                    paper.authors.joinToString(", "),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            item { PaperReasonItem(paper) }
            // Tells the actions item whether this paper is being fetched, by checking whether its
            // id is in the fetching collection.
            item { PaperActionsItem(paper, vm, arxivId in fetching, onReadPdf, uriHandler) }
            item {
                // The button follows library membership as the flow reports it. It flips once the
                // view model's library changes, not at the click itself.
                if (library.any { it.arxivId == arxivId }) {
                    OutlinedButton(onClick = { vm.removeFromLibrary(arxivId) }) { Text("Remove from library") }
                } else {
                    OutlinedButton(onClick = { vm.saveToLibrary(arxivId) }) { Text("Save to library") }
                }
            }
            item { PaperSummaryItem(paper) }
            item { AskSection(vm, arxivId, askByVoice) }
            item { PaperAbstractItem(paper) }
        }
    }
}

/** Earlier questions and answers, the answer coming in, and a field to ask another. */
@Composable
private fun AskSection(vm: MainViewModel, arxivId: String, askByVoice: (String) -> Unit) {
    val history by vm.history.collectAsState()
    val answer by vm.answer.collectAsState()
    val config by vm.config.collectAsState()
    // rememberSaveable keyed on arxivId: a half-typed question survives recreation, but the field
    // starts empty when another paper is shown.
    var question by rememberSaveable(arxivId) { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        HorizontalDivider()
        SectionTitle("Ask about this paper")
        history.forEach { m ->
            if (m.role == "user") Text(m.text, fontWeight = FontWeight.SemiBold)
            else Text(m.text, style = MaterialTheme.typography.bodyMedium)
        }
        // One answer flow serves every paper; the id check hides an answer that belongs to a
        // different paper.
        answer?.takeIf { it.arxivId == arxivId }?.let {
            Text(it.question, fontWeight = FontWeight.SemiBold)
            // An empty text means the answer has begun but no words have arrived yet, so an
            // ellipsis stands in its place.
            Text(it.text.ifEmpty { "…" }, style = MaterialTheme.typography.bodyMedium)
        }
        OutlinedTextField(
            question, { question = it }, Modifier.fillMaxWidth(),
            label = { Text("Your question") },
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Sends the trimmed text and clears the field at once. The button is enabled only for
            // non-blank text, so a question of only spaces can't be sent.
            Button(
                onClick = { vm.ask(arxivId, question.trim()); question = "" },
                enabled = question.isNotBlank(),
            ) { Text("Send") }
            OutlinedButton(onClick = { askByVoice(arxivId) }) { Text("Ask by voice") }
        }
        // config may still be null; the queued-answers note appears only once it is loaded and
        // answerLater is true.
        if (config?.answerLater == true) {
            Text(
                "Answers come later: questions are queued (see Settings).",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
