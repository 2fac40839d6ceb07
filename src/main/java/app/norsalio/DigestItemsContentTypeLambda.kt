package app.norsalio

// Maps a list index to the content type of the item at that index.
class DigestItemsContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Uses the same bounds rule as the key lookup, indexing into the same items list.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
