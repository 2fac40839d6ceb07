/*
 * Saves loaded library entries for a user and refreshes the published PDF ids.
 */
package app.norsalio

internal class LoadLibrarySaveAction(
    private val viewModel: MainViewModel,
    private val entries: List<LibraryEntry>,
    private val user: Int,
) {
    internal suspend operator fun invoke() {
        viewModel.shelf.save(entries, user)
        viewModel.shelf.prune(user, entries)
        // Queried last, after saving and pruning have both finished.
        viewModel._libraryPdfs.value = viewModel.shelf.pdfIds(user, entries)
    }
}
