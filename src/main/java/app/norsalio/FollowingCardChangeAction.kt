package app.norsalio

import androidx.compose.runtime.snapshots.SnapshotStateList

/** A followed person's card changed: the edit replaces the entry at [index]. */
internal class FollowingCardChangeAction(
    private val people: SnapshotStateList<Followed>,
    private val index: Int,
) : (Followed) -> Unit {
    override fun invoke(followed: Followed) {
        people[index] = followed
    }
}
