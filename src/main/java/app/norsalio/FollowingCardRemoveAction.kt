package app.norsalio

import androidx.compose.runtime.snapshots.SnapshotStateList

/** Stop following: the entry at [index] leaves the working list. */
internal class FollowingCardRemoveAction(
    private val people: SnapshotStateList<Followed>,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        people.removeAt(index)
    }
}
