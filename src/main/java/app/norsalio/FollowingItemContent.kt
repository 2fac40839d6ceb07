/*
 * Renders one row of the following list by taking the followed entry at the given index and its
 * weight from me.following, then showing a FollowedCard whose actions edit the people list at that
 * same index.
 */
package app.norsalio

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Extracted lambda for the following list items. */
class FollowingItemContent(
    private val items: List<Followed>, private val me: Me,
    private val weights: FollowingWeights,
    private val people: SnapshotStateList<Followed>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val followed = items[index]
        val weight = me.following[followed.name]
        // Keying remember on people and index reuses the action objects across recompositions and
        // rebuilds them only when the list or the position changes.
        FollowedCard(
            followed = followed, papers = weight,
            weights = weights,
            onChange = remember(people, index) { FollowingCardChangeAction(people, index) },
            onRemove = remember(people, index) { FollowingCardRemoveAction(people, index) }
        )
    }
}
