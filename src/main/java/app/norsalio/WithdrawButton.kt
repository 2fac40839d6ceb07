/*
 * Icon button that withdraws the friend request sent to the given person, through the view model's
 * removeFriend call.
 */
package app.norsalio

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class WithdrawButton(
    private val vm: MainViewModel,
    private val person: Person
) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = remember(vm, person) { WithdrawFriendAction(vm, person) },
            content = { WithdrawIcon(person)() })
    }
}
