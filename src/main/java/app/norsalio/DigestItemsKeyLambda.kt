package app.norsalio

// Maps a list index to the key of the item at that index.
class DigestItemsKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
