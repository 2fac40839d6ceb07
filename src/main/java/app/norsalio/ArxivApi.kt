package app.norsalio

/** arXiv's site, where PDFs and figures come from. */
object ArxivApi {
    /** arXiv's base URL, ending in '/'; the system property norsalio.arxiv.url points it elsewhere. */
    val base: String get() = System.getProperty("norsalio.arxiv.url") ?: "https://arxiv.org/"

    /** A figure URL made absolute: "//host/x" gets https, a relative path hangs under [base]. */
    fun normalizeUrl(url: String): String = when {
        url.startsWith("http://") || url.startsWith("https://") -> url
        url.startsWith("//") -> "https:$url"
        else -> base + url.trimStart('/')
    }
}
