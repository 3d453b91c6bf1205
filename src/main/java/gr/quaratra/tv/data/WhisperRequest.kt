/*
 * Serializable payload pairing a user UID with a titled message and a language code.
 */
package gr.quaratra.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class WhisperRequest(
    val userUID: String,
    val title: String,
    val message: String,
    val lang: String = "el"
)
