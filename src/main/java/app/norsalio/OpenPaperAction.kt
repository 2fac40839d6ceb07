/*
 * When invoked, calls the open callback with the captured paper's arxivId.
 */
package app.norsalio

internal class OpenPaperAction(
    private val onOpen: (String) -> Unit,
    private val paper: Paper
) : () -> Unit {
    override fun invoke() {
        onOpen.invoke(paper.arxivId)
    }
}
