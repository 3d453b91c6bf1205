/*
 * Favourite with required title, artist and kind, whose values come from the companion constants.
 */
package gr.quaratra.tv.data

data class FavoriteItem(
    val title: String,
    val artist: String,
    val imageUrl: String?,
    val fileUrl: String?,
    val kind: Int
) {
    // Values of kind: 1 = track, 2 = podcast.
    companion object {
        const val TRACK = 1
        const val PODCAST = 2
    }
}
