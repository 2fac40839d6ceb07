package app.norsalio

/** The account settings: the sign-in token and email plus the user's preferences. */
data class ServerConfig(
    val token: String = "",
    val answerLater: Boolean = false,
    val audioDays: Int = DEFAULT_AUDIO_DAYS,
    val autoPdfs: Int = 0,
    val email: String = "",
) {
    /**
     * A token of only whitespace counts as signed out.
     */
    val isSet: Boolean get() = token.isNotBlank()

    // The server base URL; the system property norsalio.server.url points it elsewhere.
    val base: String get() = System.getProperty("norsalio.server.url") ?: BuildConfig.SERVER_URL

    companion object {
        /**
         * Settings also uses this as the fallback when no value is stored.
         */
        const val DEFAULT_AUDIO_DAYS = 14
        // Selectable values for autoPdfs; Int.MAX_VALUE stands for no limit.
        val AUTO_PDF_CHOICES = listOf(0, 3, 5, 10, Int.MAX_VALUE)
    }
}
