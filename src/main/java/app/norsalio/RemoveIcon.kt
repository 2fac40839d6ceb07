/*
 * Draws the remove-person icon. Its content description names the person, so screen readers
 * announce whom the button removes.
 */
package app.norsalio

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class RemoveIcon(
    private val person: Person
) {
    @Composable
    operator fun invoke() {
        Icon(Icons.Filled.PersonRemove, "Remove ${person.name}")
    }
}
