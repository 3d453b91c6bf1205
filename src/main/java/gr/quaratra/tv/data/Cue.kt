/*
 * Holds one cue decoded by kotlinx.serialization, mapping snake_case keys to the image and
 * timestamp fields; every field has a default, so missing keys decode as empty, zero or null.
 */
package gr.quaratra.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Cue(
    val artist: String = "",
    val title: String = "",
    @SerialName("artist_image") val artistImage: String? = null,
    @SerialName("track_image") val trackImage: String? = null,
    val start: Int = 0,
    val duration: Int = 0,
    @SerialName("start_mmss") val startMmss: String = "",
) {
    /**
     * Passes the track image to firstUrl ahead of the artist image.
     */
    val coverUrl: String? get() = firstUrl(trackImage, artistImage)

    /** [start] in milliseconds. */
    val startMs: Long get() = start * 1000L
}
