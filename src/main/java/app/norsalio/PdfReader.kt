/*
 * Shows a PDF inside the app as a vertical list of rendered page bitmaps, with pinch zoom and a
 * horizontal pan, and can hand the file to an outside viewer instead. PdfReaderScreen opens the
 * file once per File and saves the first visible page per arxivId in shared preferences. It also
 * owns the zoom and pan state that set each page's width and horizontal offset. Each list item is
 * a PdfPage, which renders its page at that width, capped in pixels. If the file fails to open, a
 * message and an outside-viewer button replace the list. openPdfElsewhere shares the file through
 * a FileProvider URI and reports whether any activity took it.
 */
package app.norsalio

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.core.content.FileProvider
import kotlinx.coroutines.delay
import java.io.File
import kotlin.math.roundToInt

/**
 * Cap on a rendered page's width in pixels; at zoom 4 on a 1080 px wide box the page is 4320 px
 * wide, but it renders at 3000 and Image scales that bitmap into the larger box.
 */
private const val MAX_PAGE_PX = 3000
/**
 * Zoom is clamped to 1..MAX_ZOOM, so a page is never narrower than the visible width.
 */
private const val MAX_ZOOM = 4f

/**
 * In-app PDF reader (the listen bar at the bottom still controls playback).
 * Pinch to zoom, swipe up through the pages; the action button opens the
 * system PDF viewer instead.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PdfReaderScreen(
    vm: MainViewModel,
    file: File,
    arxivId: String,
    paper: Paper?,
    snackbar: SnackbarHostState,
    askByVoice: (String) -> Unit,
    onBack: () -> Unit,
    onExternal: () -> Unit,
) {
    val playState by vm.player.collectAsState()
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("pdf_pages", Context.MODE_PRIVATE) }
    // runCatching turns any failure while opening into null, which selects the fallback message
    // below; keyed on file so a new file is opened afresh.
    val pdf = remember(file) { runCatching { PdfPages(file) }.getOrNull() }
    // Closes the document when pdf changes or the screen leaves composition; the null-safe call
    // covers a file that failed to open.
    DisposableEffect(pdf) { onDispose { pdf?.close() } }

    // Restores the saved page for this arxivId within valid indices; with 10 pages a stored 15
    // becomes 9, and with no pdf the range collapses to 0..0.
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = prefs.getInt(arxivId, 0)
            .coerceIn(0, maxOf((pdf?.count ?: 1) - 1, 0)),
    )
    // Every change of the first visible index is written under the arxivId key, so reopening the
    // same paper returns to that page.
    LaunchedEffect(listState) {
        snapshotFlow { listState.firstVisibleItemIndex }
            .collect { prefs.edit().putInt(arxivId, it).apply() }
    }
    // Written by the gesture handler below and read for the page width, so a pinch recomposes the
    // list at the new size.
    var zoom by remember { mutableFloatStateOf(1f) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { pdf?.let { Text("${listState.firstVisibleItemIndex + 1} / ${it.count}") } },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                    }
                },
                actions = {
                    if (paper != null) {
                        IconButton(onClick = { vm.playArticle(paper) }) {
                            // Shows Pause only while this paper's article plays.
                            Icon(
                                if (playState?.paperId == arxivId && playState?.source == "article" && playState?.isPlaying == true)
                                    Icons.Filled.Pause else Icons.Filled.PlayArrow,
                                "Listen to paper",
                            )
                        }
                    }
                    IconButton(onClick = onExternal) {
                        Icon(Icons.AutoMirrored.Outlined.OpenInNew, "Open in viewer")
                    }
                },
            )
        },
        bottomBar = { VoiceAskBar(vm, arxivId, askByVoice) },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        if (pdf == null) {
            Column(
                Modifier.padding(padding).fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("This PDF can't be shown here.")
                TextButton(onClick = onExternal) { Text("Open in viewer") }
            }
        } else {
            val modifier = Modifier.padding(padding).fillMaxSize().clipToBounds()
                .background(MaterialTheme.colorScheme.surfaceVariant)
            // horizontal offset of the zoomed pages, kept within the visible width
            var pan by remember { mutableFloatStateOf(0f) }
            // Pinch zooms and scrolls along; single-finger drags still reach the list.
            val panGesture = Modifier.pointerInput(pdf) {
                // Each gesture starts at a down even if a child already consumed it, and loops
                // until no pointer is pressed.
                awaitEachGesture {
                    awaitFirstDown(requireUnconsumed = false)
                    do {
                        val event = awaitPointerEvent()
                        val zoomChange = event.calculateZoom()
                        val panChange = event.calculatePan()
                        // Only pinch events are consumed, with their vertical movement scrolling
                        // the list (negated so content follows the fingers); single-finger events
                        // stay unconsumed for the LazyColumn.
                        if (zoomChange != 1f) {
                            zoom = (zoom * zoomChange).coerceIn(1f, MAX_ZOOM)
                            listState.dispatchRawDelta(-panChange.y)
                            event.changes.forEach { it.consume() }
                        }
                        // Pan stays within -size.width * (zoom - 1) to 0: at zoom 2 in a 1000 px
                        // box it runs from -1000 to 0, so neither edge of the widened page can
                        // pull inside the box. Being reapplied on every event, a zoom-out also
                        // pulls pan back into range.
                        pan = (pan + panChange.x).coerceIn(-size.width * (zoom - 1f), 0f)
                    } while (event.changes.any { it.pressed })
                }
            }
            BoxWithConstraints(modifier.then(panGesture)) {
                val pageWidth = maxWidth * zoom
                // The unbounded wrapContentWidth lets the list be wider than the box, and the
                // offset shifts it left by pan.
                LazyColumn(
                    state = listState,
                    modifier = Modifier
                        .fillMaxSize()
                        .wrapContentWidth(Alignment.Start, unbounded = true)
                        .width(pageWidth)
                        .offset { IntOffset(pan.roundToInt(), 0) },
                ) {
                    items(pdf.count) { index ->
                        PdfPage(pdf, index, pageWidth)
                    }
                }
            }
        }
    }
}

@Composable
private fun PdfPage(pdf: PdfPages, index: Int, pageWidth: Dp) {
    // key on both, so an in-flight render for the old size can't finish into a new
    // effect and overwrite the fresh bitmap with a stale one
    val density = LocalDensity.current
    // Rounds the width to whole pixels, then caps it at MAX_PAGE_PX.
    val targetPx = minOf(with(density) { pageWidth.roundToPx() }, MAX_PAGE_PX)
    // keyed on the index, so a slot never shows another page's bitmap
    val bitmap = remember(index) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(index, targetPx) {
        // The first render starts at once. Later sizes wait 200 ms, and each targetPx change
        // restarts the effect, so rapid zoom steps cancel the pending wait and only the last size
        // renders.
        if (bitmap.value != null) delay(200) // debounce zooming
        // Until this finishes, the previous bitmap stays on screen, scaled into the resized box.
        bitmap.value = pdf.render(index, targetPx)?.asImageBitmap()
    }
    // The box height comes from the page's own proportions, so each slot has its final size before
    // any bitmap exists.
    val (widthPt, heightPt) = pdf.sizes[index]
    Box(
        modifier = Modifier
            .width(pageWidth)
            .aspectRatio(widthPt.toFloat() / heightPt)
            .background(Color.White),
        contentAlignment = Alignment.TopStart,
    ) {
        // Before the first render finishes, only the white background shows.
        bitmap.value?.let {
            Image(
                it,
                "Page ${index + 1}",
                Modifier.fillMaxSize(),
            )
        }
    }
}

/** Open the PDF in the system viewer — returns false if none is installed. */
fun openPdfElsewhere(context: Context, file: File): Boolean {
    // The authority must match a FileProvider declared as the package name plus ".files", or
    // getUriForFile throws.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    // The read grant lets the receiving app open this content URI.
    val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    return try {
        context.startActivity(intent)
        true
    } catch (_: ActivityNotFoundException) {
        false
    }
}
