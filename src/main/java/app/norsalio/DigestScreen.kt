package app.norsalio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** The digest screen: the chosen day's papers in rank order, a day bar and the top bar actions. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun mainScreenContent(
    viewModel: MainViewModel,
    digest: Digest,
    me: Me,
    snackbarState: SnackbarHostState,
    onDaySelected: (String) -> Unit,
    onPaperOpen: (String) -> Unit,
    onFriends: () -> Unit,
    onLibrary: () -> Unit,
    onSettings: () -> Unit,
    onRefresh: () -> Unit,
) {
    val dates by viewModel.dates.collectAsState()
    val syncing = viewModel.syncing.collectAsState()
    val papers = remember(digest) { digest.papers.sortedBy { it.rank } }
    val actions = DigestTopBarActions(me, onFriends, onLibrary, viewModel, onSettings)
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("Proper Motion")
                        if (digest.date.isNotEmpty()) {
                            Text(dayLabel(digest.date), style = MaterialTheme.typography.labelMedium)
                        }
                    }
                },
                actions = { with(actions) { invoke() } },
            )
        },
        snackbarHost = { SnackbarHost(snackbarState) },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            if (syncing.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            // The day bar: every day on the phone, newest first.
            if (dates.size > 1) {
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    items(dates) { d ->
                        FilterChip(
                            selected = d == digest.date,
                            onClick = { onDaySelected(d) },
                            label = { DayBarLabelLambda(d, digest.date)() },
                        )
                    }
                }
            }
            val keyOf = DigestItemsKeyLambda({ (it as Paper).arxivId }, papers)
            LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                if (papers.isEmpty()) {
                    item {
                        Text("No digest on the phone yet.", style = MaterialTheme.typography.bodyLarge)
                        TextButton(onClick = onRefresh, enabled = !syncing.value) { Text("Refresh") }
                    }
                } else {
                    item { with(DigestItemContent(digest, syncing, viewModel)) { invoke() } }
                }
                items(
                    papers.size,
                    key = { keyOf(it) ?: it },
                    contentType = DigestItemsContentTypeLambda(DigestItemsDefaultLambda, papers),
                ) { i ->
                    PaperCard(papers[i], onPaperOpen)
                }
            }
        }
    }
}

/** One paper of the digest; a tap opens it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PaperCard(paper: Paper, onOpen: (String) -> Unit) {
    Card(onClick = remember(paper, onOpen) { OpenPaperAction(onOpen, paper) }, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            val tags = buildList {
                if (paper.isMine) add("Your paper")
                if (paper.citesMe.isNotEmpty()) add("Cites you")
                if (paper.recommendedBy.isNotEmpty()) add("From " + paper.recommendedBy.joinToString())
            }
            if (tags.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    tags.forEach {
                        Surface(shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.secondaryContainer) {
                            BadgeTextLambda(it)()
                        }
                    }
                }
            }
            Text(rich(paper.titleRich, paper.title), style = MaterialTheme.typography.titleMedium)
            if (paper.authors.isNotEmpty()) {
                Text(
                    shortAuthors(paper.authors),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (paper.reason.isNotBlank()) {
                Text(paper.reason, style = MaterialTheme.typography.bodySmall, fontStyle = FontStyle.Italic)
            }
        }
    }
}
