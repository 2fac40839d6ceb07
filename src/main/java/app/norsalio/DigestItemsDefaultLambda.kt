package app.norsalio

// Default content type for list items: always null.
class DigestItemsDefaultLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null

    companion object {
        /**
         * The lambda holds no state, so this one shared instance serves every list.
         */
        @JvmField
        val INSTANCE: DigestItemsDefaultLambda = DigestItemsDefaultLambda()
    }
}
