/*
 * Serializable reply whose defaults let decoding succeed when result, totalpages or items are
 * missing.
 */
package gr.quaratra.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class WhisperResponse(
    val result: Boolean = false,
    val totalpages: Int = 0,
    val items: List<WhisperMessage>? = null
)
