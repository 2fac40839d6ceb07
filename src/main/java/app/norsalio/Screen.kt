package app.norsalio

import java.io.File

/** A screen opened over the digest; the activity keeps them as a back stack. */
sealed interface Screen {
    data class Paper(val arxivId: String) : Screen
    data class Pdf(val arxivId: String, val file: File) : Screen
    data object Library : Screen
    data object Friends : Screen
    data object Following : Screen
    data object Settings : Screen
}
