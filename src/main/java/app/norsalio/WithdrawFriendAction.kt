/*
 * Click handler that passes the given person's id to the view model's removeFriend.
 */
package app.norsalio

internal class WithdrawFriendAction(private val vm: MainViewModel, private val person: Person) : () -> Unit {
    override fun invoke() {
        vm.removeFriend(person.id)
    }
}
