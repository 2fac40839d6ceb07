package app.norsalio

import kotlinx.serialization.Serializable

/**
 * Both fields default to null, so either key may be omitted.
 */
@Serializable
data class AnswerPart(
    val text: String? = null,   // votre explication / justification
    val say: String? = null     // ce que TTS doit lire
)
