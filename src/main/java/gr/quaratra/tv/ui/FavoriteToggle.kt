package gr.quaratra.tv.ui

import gr.quaratra.tv.data.FavoriteItem
import gr.quaratra.tv.data.FavoritesStore

// Failures while toggling are swallowed.
internal suspend fun toggleFavorite(item: FavoriteItem) = try {
    FavoritesStore.toggle(item)
} catch (e: Throwable) {
    // Null stands for a failed toggle; the shown caller ignores the result.
    null
}
