package app.norsalio

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composer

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
    val flags: Int
) : Function2<Any?, Any?, Any?> {
    /**
     * p0 must be a Composer and p1 an Int, or the casts throw. The captured values and flags are
     * passed through unchanged.
     */
    final override fun invoke(p0: Any?, p1: Any?): Any = mainScreenContent(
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
        flags,
        p0 as Composer,
        p1 as Int
    )
}
