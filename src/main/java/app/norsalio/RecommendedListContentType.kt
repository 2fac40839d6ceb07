/*
 * Turns a list index into the content type of that recommendation, possibly null.
 */
package app.norsalio

class RecommendedListContentType(
    private val contentType: (Recommendation) -> Any?,
    private val items: List<Recommendation>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
