/*
 * Models a JSON producer record whose fields are all optional, and derives code, name and image
 * from paired fields.
 */
package gr.quaratra.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class OffProducer(
    val producerID: Int? = null,
    val name: String? = null,
    val offCode: Int? = null,
    val offId: Int? = null,
    val offName: String? = null,
    val offAvatar: String? = null,
    val producerImg: String? = null
) {
    // First positive id, preferring offCode over producerID
    val code: Int? get() = offCode?.takeIf { it > 0 } ?: producerID?.takeIf { it > 0 }
    /**
     * A blank offName falls back to name; a null name yields an empty string.
     */
    val displayName: String get() = offName?.takeIf { it.isNotBlank() } ?: name.orEmpty()
    val imageUrl: String? get() = firstUrl(offAvatar, producerImg)
}
