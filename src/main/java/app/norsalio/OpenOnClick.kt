/*
 * Click handler that passes its entry's arxivId to onOpen.
 */
package app.norsalio

internal class OpenOnClick(
    private val onOpen: (String) -> Unit,
    private val entry: LibraryEntry,
) : () -> Unit {
    override fun invoke() {
        onOpen(entry.arxivId)
    }
}
