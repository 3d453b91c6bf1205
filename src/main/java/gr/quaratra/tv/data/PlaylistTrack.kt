package gr.quaratra.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so entries missing any JSON field still decode. A missing aired_at
 * becomes 0, so such entries share the "0-" key prefix and collide whenever artist and title also
 * match.
 */
@Serializable
data class PlaylistTrack(
    val artist: String = "",
    val title: String = "",
    @SerialName("artist_image")
    val artistImage: String? = null,
    @SerialName("track_image")
    val trackImage: String? = null,
    @SerialName("aired_at")
    val airedAt: Long = 0,
    @SerialName("aired_datetime")
    val airedDatetime: String? = null,
) {
    /**
     * Key combining the timestamp with the song identity.
     */
    val key: String get() = "$airedAt-$artist-$title"

    /** Best-available cover URL: track image first, then artist image. */
    val coverUrl: String? get() = firstUrl(trackImage, artistImage)

    /**
     * HH:mm taken from characters 11..16 of airedDatetime,
     * e.g. "2024-01-10T11:54:00+02:00" → "11:54". Returns "" if missing or too short.
     */
    val airedTime: String get() =
        airedDatetime?.takeIf { it.length >= 16 }?.substring(11, 16) ?: ""

    /** True when this entry has the same title and artist as the given track, ignoring case. */
    fun isSameSong(track: Track): Boolean =
        title.equals(track.name, ignoreCase = true) &&
        artist.equals(track.artist, ignoreCase = true)
}
