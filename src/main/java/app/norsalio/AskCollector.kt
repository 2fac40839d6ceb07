/*
 * Forwards each string a flow emits to the given callback, unchanged.
 */
package app.norsalio

import kotlinx.coroutines.flow.FlowCollector

internal class AskCollector(
    private val onText: (String) -> Unit,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        onText(value)
    }
}
