/*
 * Toggles an item's favorite state in FavoritesStore for the now-playing screen and returns no
 * result.
 */
package gr.quaratra.tv.ui

import gr.quaratra.tv.data.FavoriteItem
import gr.quaratra.tv.data.FavoritesStore

internal class NowPlayingFavorite {

    // Failures of the toggle are swallowed.
    suspend fun toggleFavoriteFromNowPlaying(favoriteItem: FavoriteItem) {
        runCatching { FavoritesStore.toggle(favoriteItem) }
    }
}
