/*
 * Click handler that answers the given person's friend request with a refusal.
 */
package app.norsalio

internal class DenyRequestAction(private val vm: MainViewModel, private val person: Person) : () -> Unit {
    override fun invoke() {
        vm.answerFriend(person.id, false)
    }
}
