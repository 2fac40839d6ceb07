/*
 * Maps a list index to the content type of that item.
 */
package app.norsalio

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int) = contentType(items[index])
}
