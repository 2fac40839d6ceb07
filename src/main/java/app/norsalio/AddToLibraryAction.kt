/*
 * Saves the view model's current library to the shelf under this user.
 */
package app.norsalio

internal class AddToLibraryAction(
    private val viewModel: MainViewModel,
    private val user: Int,
) {
    internal suspend operator fun invoke() {
        viewModel.shelf.save(viewModel._library.value, user)
    }
}
