/*
 * Persists a refreshed digest as a day through the view model's repository.
 */
package app.norsalio

internal class RefreshDaySave(
    private val viewModel: MainViewModel,
    private val digest: Digest,
) {
    internal suspend operator fun invoke() {
        viewModel.repo.saveDay(digest)
    }
}
