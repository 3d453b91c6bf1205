/*
 * Holds one aired track decoded with kotlinx.serialization; every field has a default, so a JSON
 * object missing any key still decodes.
 */
package gr.quaratra.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Track(
    val id: Int = 0,
    val name: String = "",
    val artist: String = "",
    @SerialName("artist_image") val artistImage: String? = null,
    @SerialName("track_image")  val trackImage: String? = null,
    @SerialName("time_aired")   val timeAired: String? = null,
) {
    /**
     * Has no backing field, so it is not serialized and is recomputed on each read; trackImage is
     * passed to firstUrl before artistImage.
     */
    val coverUrl: String? get() = firstUrl(trackImage, artistImage)
}
