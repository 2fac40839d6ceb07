/*
 * Click handler that accepts the given person's friend request.
 */
package app.norsalio

internal class AcceptRequestAction(private val vm: MainViewModel, private val person: Person) : () -> Unit {
    override fun invoke() {
        vm.answerFriend(person.id, true)
    }
}
