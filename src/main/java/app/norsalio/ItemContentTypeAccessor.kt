/*
 * Turns a content type function for each item into a lookup by list index.
 */
package app.norsalio

class ItemContentTypeAccessor(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
