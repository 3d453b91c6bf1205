/*
 * Serializable favourite with every field nullable, plus two flags derived from its URL and kind.
 */
package gr.quaratra.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class Favorite(
    val favUID: String? = null,
    val title: String? = null,
    val artist: String? = null,
    val imageUrl: String? = null,
    val fileUrl: String? = null,
    val trackOrPodcast: Int? = null
) {
    /**
     * A null fileUrl gives false, and "https" also matches.
     */
    val isPlayable: Boolean
        get() = fileUrl?.startsWith("http") == true
    val isOffcast: Boolean
        get() = isPlayable || trackOrPodcast == FavoriteItem.PODCAST
}
