package app.norsalio

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

/** The app's one activity: the welcome screen while signed out, else the digest and the screens over it. */
class MainActivity : ComponentActivity() {
    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { ProperMotionTheme { AppContent(viewModel) } }
    }
}

@Composable
private fun AppContent(vm: MainViewModel) {
    val config by vm.config.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    LaunchedEffect(vm) { vm.messages.collect { snackbar.showSnackbar(it) } }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // Nothing is drawn until the stored settings are read.
        val c = config ?: return@Surface
        if (c.isSet) SignedIn(vm, snackbar) else WelcomeScreen(vm, snackbar)
    }
}

@Composable
private fun SignedIn(vm: MainViewModel, snackbar: SnackbarHostState) {
    // The screens opened over the digest, last on top; back closes the top one.
    var stack by remember { mutableStateOf(listOf<Screen>()) }
    val push: (Screen) -> Unit = { stack = stack + it }
    val pop: () -> Unit = { stack = stack.dropLast(1) }
    val context = LocalContext.current
    val digest by vm.digest.collectAsState()
    val me by vm.me.collectAsState()
    val player by vm.player.collectAsState()
    val sheet by vm.sheet.collectAsState()
    LaunchedEffect(vm) { vm.openedDigest.collect { stack = emptyList() } }
    BackHandler(enabled = stack.isNotEmpty(), onBack = pop)

    // Ask by voice: the recognised question goes to the paper it was asked about.
    var voiceFor by rememberSaveable { mutableStateOf<String?>(null) }
    val speech = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val question = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        val arxivId = voiceFor
        if (result.resultCode == Activity.RESULT_OK && arxivId != null && !question.isNullOrBlank()) {
            vm.askByVoice(arxivId, question)
        }
    }
    val askByVoice: (String) -> Unit = { arxivId ->
        voiceFor = arxivId
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_PROMPT, "Ask about this paper")
        try {
            speech.launch(intent)
        } catch (_: ActivityNotFoundException) {
            vm.showMessage("Speech input isn't available on this phone")
        }
    }

    Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f)) {
            when (val top = stack.lastOrNull()) {
                null -> MainScreenContentLambda(
                    vm, digest ?: Digest(""), me ?: Me(vm.shelf.user ?: 0), snackbar,
                    SelectDayFunction(vm),
                    onPaperOpen = { push(Screen.Paper(it)) },
                    onFriends = { push(Screen.Friends) },
                    onLibrary = { push(Screen.Library) },
                    onSettings = { push(Screen.Settings) },
                    onRefresh = { vm.refresh() },
                )()
                is Screen.Paper -> PaperScreen(
                    vm, top.arxivId, snackbar, pop,
                    onReadPdf = { push(Screen.Pdf(top.arxivId, it)) },
                    onFriends = { push(Screen.Friends) },
                    askByVoice = askByVoice,
                )
                is Screen.Pdf -> PdfReaderScreen(
                    vm, top.file, top.arxivId, remember(top.arxivId) { vm.paper(top.arxivId) }, snackbar, askByVoice,
                    onBack = pop,
                    onExternal = { if (!openPdfElsewhere(context, top.file)) vm.showMessage("No PDF viewer installed") },
                )
                Screen.Library -> LibraryScreen(
                    vm, snackbar, pop,
                    onOpen = { push(Screen.Paper(it)) },
                    onReadPdf = { arxivId, file -> push(Screen.Pdf(arxivId, file)) },
                )
                Screen.Friends -> FriendsScreen(vm, snackbar, pop)
                Screen.Following -> me?.let { FollowingScreen(vm, it, snackbar, pop) }
                Screen.Settings -> SettingsScreen(vm, snackbar, pop, onFollowing = { push(Screen.Following) })
            }
        }
        player?.let { PlayerBar(vm, it, vm::openPlayer) }
    }
    val playing = player
    if (sheet && playing != null) {
        PlayerSheet(
            vm, playing, remember(playing.paperId) { vm.paper(playing.paperId) },
            onOpenPaper = { if (it.isNotEmpty()) { vm.closeSheet(); push(Screen.Paper(it)) } },
            onClose = vm::closeSheet,
        )
    }
}
