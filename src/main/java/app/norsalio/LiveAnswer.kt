package app.norsalio

// A question asked about one paper and the answer that came back.
data class LiveAnswer(
    val arxivId: String,
    val question: String,
    val text: String,
)
