@file:JvmName("FavoritesStoreKt")

package gr.quaratra.tv.data

/**
 * Does this favorites list already contain the given item?
 * Matches by metadata (title plus artist or file URL).
 */
fun List<Favorite>?.containsFavorite(item: FavoriteItem): Boolean =
    orEmpty().any { it.matches(item) }

internal fun Favorite.matches(item: FavoriteItem): Boolean {
    // Titles must match ignoring case; file URLs count only when the item has one, compared
    // exactly.
    if (title.orEmpty().equals(item.title, ignoreCase = true)) {
        if ((artist.orEmpty()).equals(item.artist, ignoreCase = true)) return true
        if (!item.fileUrl.isNullOrEmpty() && this.fileUrl == item.fileUrl) return true
    }
    return false
}
