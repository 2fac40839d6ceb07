/*
 * Maps a list index to the key computed for that item.
 */
package app.norsalio

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int) = key(items[index])
}
