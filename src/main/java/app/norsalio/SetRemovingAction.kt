/*
 * Click handler that only stores the given person in the shared removing state.
 */
package app.norsalio

import androidx.compose.runtime.MutableState

internal class SetRemovingAction(
    private val person: Person,
    private val removing: MutableState<Person?>
) : () -> Unit {
    override fun invoke() {
        removing.value = person
    }
}
