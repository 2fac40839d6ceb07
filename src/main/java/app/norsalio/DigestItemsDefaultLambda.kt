package app.norsalio

// Default content type for list items: always null.
// The lambda holds no state, so this one shared instance serves every list.
object DigestItemsDefaultLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
