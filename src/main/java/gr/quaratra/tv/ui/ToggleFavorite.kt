package gr.quaratra.tv.ui

import gr.quaratra.tv.data.FavoriteItem
import gr.quaratra.tv.data.FavoritesStore

/** Adds or removes [item] from the favorites; a failing toggle is ignored. */
suspend fun toggleFavorite(item: FavoriteItem) {
    // Any exception from the store is caught and dropped, so callers never see it.
    runCatching { FavoritesStore.toggle(item) }
}
