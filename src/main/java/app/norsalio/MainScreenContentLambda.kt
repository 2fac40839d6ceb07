/*
 * Holds the view model, digest, user, snackbar state and navigation callbacks, and when invoked as
 * a composable forwards them all, in declaration order, to mainScreenContent. It draws nothing
 * itself; what appears is whatever mainScreenContent renders.
 */
package app.norsalio

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

class MainScreenContentLambda(
    val viewModel: MainViewModel,
    val digest: Digest,
    val me: Me,
    val snackbarState: SnackbarHostState,
    val onDaySelected: (String) -> Unit,
    val onPaperOpen: (String) -> Unit,
    val onFriends: () -> Unit,
    val onLibrary: () -> Unit,
    val onSettings: () -> Unit,
    val onRefresh: () -> Unit,
) {
    /**
     * The captured values are passed through unchanged.
     */
    @Composable
    operator fun invoke() = mainScreenContent(
        viewModel,
        digest,
        me,
        snackbarState,
        onDaySelected,
        onPaperOpen,
        onFriends,
        onLibrary,
        onSettings,
        onRefresh,
    )
}
