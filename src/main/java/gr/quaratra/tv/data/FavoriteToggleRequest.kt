package gr.quaratra.tv.data

import kotlinx.serialization.Serializable

/**
 * DTO για favorite toggle, που requires trackOrPodcast + fileUrl
 */
@Serializable
data class FavoriteToggleRequest(
    val favUID: String? = null,
    val userUID: String,
    val title: String,
    val artist: String,
    val imageUrl: String,
    val fileUrl: String,
    val trackOrPodcast: Int,
    val lang: String = "el"
)
