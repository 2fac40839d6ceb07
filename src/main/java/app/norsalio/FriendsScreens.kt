/*
 * Compose UI for the friends feature: a two-tab screen of received paper recommendations and of
 * friends with their incoming and outgoing requests, a share dropdown that sends one paper to
 * chosen friends, and a badged entry button. Every composable reads MainViewModel state through
 * collectAsState and starts loads from LaunchedEffect blocks, so the lists redraw whenever the
 * view model publishes new values. User actions go straight back to view model calls. FriendList
 * keeps the person awaiting removal in local state that drives a confirmation dialog, and
 * RecommendButton keeps its friend selection per paper id.
 */
package app.norsalio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FriendsScreen(vm: MainViewModel, snackbar: SnackbarHostState, onBack: () -> Unit) {
    val me by vm.me.collectAsState()
    // The starting tab is Friends (1) only when there are pending requests and no unseen
    // recommendations: friendRequests=2 with unseenRecommendations=0 gives 1, and 2 with 1 gives
    // 0, as does a null `me`. The initializer runs once and is then restored by rememberSaveable,
    // so later changes to `me` never switch the tab on their own.
    var tab by rememberSaveable { mutableIntStateOf(if ((me?.friendRequests ?: 0) > 0 && (me?.unseenRecommendations ?: 0) == 0) 1 else 0) }
    // Keyed on Unit, so the friends load runs once when the screen enters composition and not on
    // each recomposition.
    LaunchedEffect(Unit) { vm.loadFriends() }
    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Friends") }, navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(
                        painterResource(R.drawable.ic_back),
                        contentDescription = "Back",
                        tint = MaterialTheme.colorScheme.primary
                    )
                }
            })
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            TabRow(selectedTabIndex = tab) {
                // Each tab label shows its count only when it is positive, using the same fields
                // that pick the starting tab.
                Tab(selected = tab == 0, onClick = { tab = 0 }, text = {
                    val n = me?.unseenRecommendations ?: 0
                    Text(if (n > 0) "Recommendations ($n)" else "Recommendations")
                })
                Tab(selected = tab == 1, onClick = { tab = 1 }, text = {
                    val n = me?.friendRequests ?: 0
                    Text(if (n > 0) "Friends ($n)" else "Friends")
                })
            }
            // Only the selected list is composed, so returning to tab 0 re-enters RecommendedList
            // and runs its load effect again.
            if (tab == 0) RecommendedList(vm) else FriendList(vm)
        }
    }
}

@Composable
private fun RecommendedList(vm: MainViewModel) {
    val recs by vm.recommendations.collectAsState()
    val uriHandler = LocalUriHandler.current
    // Runs each time this list enters composition, which here means each time the Recommendations
    // tab is shown.
    LaunchedEffect(Unit) { vm.loadRecommendations(true) }
    LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The placeholder is a single full-width item, added only while `recs` is empty.
        if (recs.isEmpty()) {
            item {
                Column(
                    Modifier.fillParentMaxWidth().padding(horizontal = 24.dp, vertical = 48.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Icon(
                        painterResource(R.drawable.ic_share_24),
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.primary,
                    )
                    Text(
                        "Nothing recommended to you yet",
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        "Papers your friends share with you will show up here. " +
                            "Recommend a paper from your feed via the share icon.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
        // Keyed by id so rows keep their identity when the list is reloaded. When `recs` is empty
        // this adds nothing and only the placeholder above shows.
        items(
            recs.size,
            key = RecommendedListKey({ it.id }, recs),
            contentType = RecommendedListContentType(RecommendedListDefaultContentType, recs),
        ) { i ->
            RecommendedListItem(recs, vm, uriHandler)(this, i)
        }
    }
}

@Composable
private fun FriendList(vm: MainViewModel) {
    val fl by vm.friends.collectAsState()
    // Saved across recreation and handed whole to FriendListHeader as a MutableState, so the
    // header can both read and change the text.
    val email = rememberSaveable { mutableStateOf("") }
    // Holds the person whose removal waits for confirmation. The state object itself goes to each
    // RemoveButton, and a non-null value shows the dialog at the end of this function.
    val removing = remember { mutableStateOf<Person?>(null) }
    var toRemove by removing
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { FriendListHeader(email, vm)(this) }
        if (fl.incoming.isNotEmpty()) {
            item { Text("Incoming requests", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold) }
            // Section prefixes keep keys unique if one id shows up in more than one list: id 7
            // becomes "in7" in this section and "f7" among friends. LazyColumn rejects duplicate
            // keys.
            items(fl.incoming, key = { "in" + it.id }) { p ->
                PersonRow(p) { RequestButtons(vm, p)() }
            }
        }
        item { Text("Friends", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold) }
        // Only the Friends section always shows its header, with this note when it is empty.
        // Incoming and Outgoing are left out entirely when empty.
        if (fl.friends.isEmpty()) item { Text("No friends yet.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
        items(fl.friends, key = { "f" + it.id }) { p ->
            PersonRow(p) { RemoveButton(p, removing)() }
        }
        if (fl.outgoing.isNotEmpty()) {
            item { Text("Outgoing", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold) }
            items(fl.outgoing, key = { "out" + it.id }) { p ->
                PersonRow(p) { WithdrawButton(vm, p)() }
            }
        }
    }
    // Composed outside the LazyColumn. Confirm calls removeFriend and then clears the state, while
    // Cancel and dismissal only clear it, so nothing is removed without the explicit tap.
    toRemove?.let { p ->
        AlertDialog(
            onDismissRequest = { toRemove = null },
            title = { Text("Remove ${p.name}?") },
            text = { Text("You will no longer see their recommendations.") },
            confirmButton = { TextButton(onClick = { vm.removeFriend(p.id); toRemove = null }) { Text("Remove") } },
            dismissButton = { TextButton(onClick = { toRemove = null }) { Text("Cancel") } },
        )
    }
}

@Composable
private fun PersonRow(p: Person, actions: @Composable () -> Unit) {
    // The weighted column takes all width left over, which pushes `actions` to the trailing edge
    // whatever the name length. A divider follows every row.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(p.name, style = MaterialTheme.typography.bodyLarge)
            p.email?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        actions()
    }
    HorizontalDivider()
}

/** Share button → pick friends → recommend. Keeps the dropdown open
 * for consecutive picks; closes on tap-outside. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecommendButton(
    vm: MainViewModel,
    arxivId: String,
    onFindFriends: () -> Unit,
) {
    val fl by vm.friends.collectAsState()
    var open by remember { mutableStateOf(false) }
    // Keyed on arxivId, so a share button reused for another paper starts with nothing selected.
    // The set holds friend ids.
    var sel by remember(arxivId) { mutableStateOf<Set<Int>>(emptySet()) }
    // Reloads friends each time the menu opens. When `open` turns false the effect reruns but does
    // nothing.
    LaunchedEffect(open) { if (open) vm.loadFriends() }
    IconButton(onClick = { open = true }) {
        Icon(
            painterResource(R.drawable.ic_share_24),
            contentDescription = "Recommend to friends",
            tint = MaterialTheme.colorScheme.primary,
        )
    }
    DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
        Text(
            "Recommend to",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            style = MaterialTheme.typography.labelLarge,
        )
        // With no friends, this single item closes the menu and calls onFindFriends instead of
        // offering a selection.
        if (fl.friends.isEmpty()) {
            DropdownMenuItem(
                text = { Text("No friends yet — add some", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold) },
                leadingIcon = {
                    Icon(
                        painterResource(R.drawable.ic_plus_24),
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.primary,
                    )
                },
                onClick = { open = false; onFindFriends() },
            )
        }
        fl.friends.forEach { f ->
            val on = f.id in sel
            // Tapping only toggles this friend's id in `sel` and leaves `open` unchanged, so
            // several friends can be picked in one opening.
            DropdownMenuItem(
                text = { Text(f.name) },
                leadingIcon = {
                    Icon(
                        painterResource(if (on) R.drawable.ic_check else R.drawable.ic_person),
                        contentDescription = null,
                        tint = if (on) MaterialTheme.colorScheme.primary
                               else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                },
                onClick = { sel = if (on) sel - f.id else sel + f.id },
            )
        }
        // The send item appears only when friends exist, and it stays disabled until at least one
        // is selected.
        if (fl.friends.isNotEmpty()) {
            HorizontalDivider()
            DropdownMenuItem(
                text = {
                    Text(
                        if (sel.isEmpty()) "Send" else "Send to ${sel.size}",
                        fontWeight = FontWeight.SemiBold,
                    )
                },
                enabled = sel.isNotEmpty(),
                onClick = {
                    val chosen = fl.friends.filter { it.id in sel }
                    vm.recommend(arxivId, chosen)
                    sel = emptySet(); open = false
                },
            )
        }
    }
}

/** Button to the Friends screen; the badge counts unseen recommendations
 * plus pending friend requests. */
@Composable
fun FriendsButton(me: Me?, onClick: () -> Unit) {
    // A null `me` counts as zero. With 4 unseen recommendations and 7 requests the total is 11,
    // which the badge shows as "9+". A total of 0 shows no badge.
    val alerts = (me?.unseenRecommendations ?: 0) +
        (me?.friendRequests ?: 0)
    IconButton(onClick = onClick) {
        BadgedBox(badge = {
            if (alerts > 0) Badge { Text(if (alerts > 9) "9+" else alerts.toString()) }
        }) {
            Icon(painterResource(R.drawable.ic_person), contentDescription = "Friends")
        }
    }
}
