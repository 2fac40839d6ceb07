package app.norsalio

const val PDF_DAYS = 7

// arXiv id -> PDF file name ("cs.CL/0602016" -> "cs.CL_0602016.pdf").
fun pdfName(arxivId: String): String = arxivId.replace('/', '_') + ".pdf"
