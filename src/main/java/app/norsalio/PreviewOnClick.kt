/*
 * Click handler that sets the shared preview state to its entry, replacing the previous value.
 */
package app.norsalio

import androidx.compose.runtime.MutableState

internal class PreviewOnClick(
    private val entry: LibraryEntry,
    private val preview: MutableState<LibraryEntry>,
) : () -> Unit {
    override fun invoke() {
        preview.value = entry
    }
}
