/*
 * Draws the Deny and Accept buttons for an incoming friend request, in that order, inside whatever
 * layout the caller provides.
 */
package app.norsalio

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class RequestButtons(
    private val vm: MainViewModel,
    private val person: Person
) {
    @Composable
    operator fun invoke() {
        // Each handler is remembered against both the view model and the person, so it is rebuilt
        // only when either one changes.
        TextButton(onClick = remember(vm, person) { DenyRequestAction(vm, person) }) { Text("Deny") }
        Button(onClick = remember(vm, person) { AcceptRequestAction(vm, person) }) { Text("Accept") }
    }
}
