package gr.quaratra.tv.data

import kotlinx.serialization.Serializable

/**
 * A whisper message. Every field is optional when deserialized.
 *
 *   - `isFromOffRadio` — `1` marks a message from the studio.
 */
@Serializable
data class WhisperMessage(
    val songReqID: Int = 0,
    val songReqUID: String? = null,
    val title: String? = null,
    val message: String? = null,
    val isVisible: Int? = null,
    val isFromOffRadio: Int? = null,
    val userDisplayName: String? = null,
    val answerForReqUID: String? = null,
    val dateIn: String? = null,
) {
    /**
     * Text to show: `message` when it is non-blank, otherwise `title`,
     * or an empty string when both are missing.
     */
    val text: String get() = message?.takeIf { it.isNotBlank() } ?: title.orEmpty()

    /** True when `isFromOffRadio` is `1`. */
    val fromStudio: Boolean get() = isFromOffRadio == 1
}
