/*
 * Writes the updated digest to the view model's repository through saveDay.
 */
package app.norsalio

internal class FeedbackSaveAction(
    private val viewModel: MainViewModel,
    private val updated: Digest,
) {
    internal suspend operator fun invoke() {
        viewModel.repo.saveDay(updated)
    }
}
