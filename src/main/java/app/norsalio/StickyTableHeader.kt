package app.norsalio

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Sticky header content: the sortable column header row, driven by the
 * current sort column and direction.
 */
internal class StickyTableHeader(
    private val sortBy: (LibrarySort) -> Unit,
    private val sort: MutableState<LibrarySort>,
    private val ascending: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(stickyHeader: LazyItemScope) {
        Content()
    }

    @Composable
    private fun Content() {
                // Reading both states here makes the header recompose when the sort column or
                // direction changes.
                TableHeader(sort.value, ascending.value, sortBy)
        }

}
