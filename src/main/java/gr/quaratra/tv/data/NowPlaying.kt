package gr.quaratra.tv.data

import kotlinx.serialization.Serializable

/** What the live stream airs now: the track and the on-air show. */
@Serializable
data class NowPlaying(
    val track: Track = Track(),
    val producer: OnAir? = null,
)
