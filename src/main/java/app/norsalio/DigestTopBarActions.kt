/*
 * Supplies the digest screen's top-bar action row: a friends button built from the current user,
 * then icon buttons for library, refresh and settings, in that left-to-right order.
 */
package app.norsalio

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class DigestTopBarActions(
    private val me: Me,
    private val onFriends: () -> Unit,
    private val onLibrary: () -> Unit,
    private val vm: MainViewModel,
    private val onSettings: () -> Unit
) {
    @Composable
    operator fun RowScope.invoke() {
        FriendsButton(me, onFriends)
        IconButton(onClick = onLibrary) {
            Icon(Icons.AutoMirrored.Filled.List, contentDescription = "Library")
        }
        // Refresh calls the view model directly instead of going through a passed-in callback like
        // the other actions.
        IconButton(onClick = { vm.refresh() }) {
            Icon(Icons.Filled.Refresh, contentDescription = "Refresh")
        }
        IconButton(onClick = onSettings) {
            Icon(Icons.Filled.Settings, contentDescription = "Settings")
        }
    }
}
