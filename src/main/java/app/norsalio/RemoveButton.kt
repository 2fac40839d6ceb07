/*
 * Icon button that stores the given person in the shared removing state when pressed, instead of
 * removing them directly.
 */
package app.norsalio

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class RemoveButton(
    private val person: Person,
    private val removing: MutableState<Person?>
) {
    @Composable
    operator fun invoke() {
        // The handler is remembered per person, so recomposition reuses the same instance.
        IconButton(
            onClick = remember(person) { SetRemovingAction(person, removing) },
            content = { RemoveIcon(person)() })
    }
}
