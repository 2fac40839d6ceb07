/*
 * Key function that returns null for every item.
 */
package app.norsalio

object ItemsDefaultKey : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? = null
}
