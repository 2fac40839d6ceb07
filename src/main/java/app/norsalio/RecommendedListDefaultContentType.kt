/*
 * Content-type function that ignores its argument and always returns null.
 */
package app.norsalio

object RecommendedListDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
