package app.norsalio

/** Returns null for every item. */
object NullItemKey : (Any?) -> Nothing? {
    /**
     * A null key makes the lazy layout fall back to its index-based default.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
