/*
 * Draws the library entry at a given list index as a full-width clickable row, followed by a
 * divider. Every item reached this way must be a LibraryEntry, because of the cast. A long click
 * writes the entry into the shared preview state. A normal click passes its arxivId to onOpen.
 */
package app.norsalio

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * One library entry followed by a divider. A click opens the entry, a long
 * click previews it.
 *
 * @param wide renders the full [TableRow]; otherwise the compact [DenseRow].
 */
class ItemRow(
    private val items: List<Any?>,
    private val onOpen: (String) -> Unit,
    private val wide: Boolean,
    private val preview: MutableState<LibraryEntry>,
    private val pdfs: State<Set<String>>,
    private val fetching: State<Set<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        Content(index)
    }

    @Composable
    private fun Content(index: Int) {
            val entry = items[index] as LibraryEntry
            val modifier = Modifier.fillMaxWidth()
            // Keying on entry reuses the same handler across recompositions until this row shows a
            // different entry.
            val onLongClick = remember(entry) { PreviewOnClick(entry, preview) }
            val onClick = remember(onOpen, entry) { OpenOnClick(onOpen, entry) }
            val rowModifier =
                    @OptIn(ExperimentalFoundationApi::class)
                modifier.combinedClickable(onLongClick = onLongClick, onClick = onClick)
            // Reading the sets' values here makes the row recompose when they change. The wide row
            // shows PDF presence and fetch status, while the dense row shows only fetch status.
            if (wide) {
                TableRow(entry, pdfs.value.contains(entry.arxivId), fetching.value.contains(entry.arxivId), modifier = rowModifier)
            } else {
                DenseRow(entry, fetching.value.contains(entry.arxivId), modifier = rowModifier)
            }
            HorizontalDivider()
    }

}
