/*
 * Renders the favourite songs as a card row. Each card shows whether its song is in the observed
 * favourites list, a click toggles it using the stored coroutine scope, and a long press hands the
 * song to the shared requesting state. A trailing tile passes onViewAll on to open the full list.
 */
package gr.quaratra.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import gr.quaratra.tv.data.Favorite
import gr.quaratra.tv.data.containsFavorite
import kotlinx.coroutines.CoroutineScope

/**
 * The "Favourite songs" row of the premium home screen: up to 20 songs, then a "more" tile.
 */
internal class FavouriteSongsItem(
    private val favoriteSongCount: Int,
    private val songs: List<Favorite>,
    private val favorites: State<List<Favorite>>,
    private val scope: CoroutineScope,
    private val onViewAll: (Route) -> Unit,
    private val requesting: MutableState<Favorite?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        CardRow("Favourite songs", count = favoriteSongCount,
            subtitle = "Press = \u2665 \u00b7 Hold = request it, or find it on") {
            // Shows only the first 20 songs, each keyed by its title and artist, so every
            // title-artist pair must be unique within the row.
            items(songs.take(20),
                key = { "fav-${it.title}-${it.artist}" }) { song ->
                val item = song.asItem()
                // The heart state is read from favorites.value, so each card recomposes when that
                // list changes.
                TrackCard(
                    song.imageUrl, "", song.artist.orEmpty(), song.title.orEmpty(),
                    favorites.value.containsFavorite(item),
                    onClick = { favouriteToggle(this@FavouriteSongsItem.scope, item) },
                    onLongClick = RequestFavouriteAction(song, requesting),
                )
            }
            item { FavouriteSongsMore(onViewAll) }
        }
    }
}
