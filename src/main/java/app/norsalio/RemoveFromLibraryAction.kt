/*
 * Saves the library snapshot for the user, then has the shelf remove the PDF for arxivId.
 */
package app.norsalio

internal class RemoveFromLibraryAction(
    private val viewModel: MainViewModel,
    private val user: Int,
    private val arxivId: String,
) {
    internal suspend operator fun invoke() {
        viewModel.shelf.save(viewModel._library.value, user)
        viewModel.shelf.removePdf(user, arxivId)
    }
}
