/*
 * Turns a list index into the key of the recommendation at that index.
 */
package app.norsalio

class RecommendedListKey(
    private val key: (Recommendation) -> Any,
    private val items: List<Recommendation>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
