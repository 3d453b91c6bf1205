/*
 * Renders one played-track card: it reads the track at index, builds a FavoriteItem from its
 * title, artist and cover, and checks that item against the current favorites to set the heart.
 */
package gr.quaratra.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import gr.quaratra.tv.data.Favorite
import gr.quaratra.tv.data.FavoriteItem
import gr.quaratra.tv.data.PlaylistTrack
import gr.quaratra.tv.data.containsFavorite

import kotlinx.coroutines.CoroutineScope

/** One played-track card of the playlist row (see [PlaylistRowItem]). */
@Composable
fun LazyItemScope.TrackItem(
    index: Int,
    items: List<PlaylistTrack>,
    scope: CoroutineScope,
    favorites: State<List<Favorite>>,
    finding: MutableState<PlaylistTrack?>,
) {
    // The index must lie within items.
    val track = items[index]
    val cover = track.coverUrl
    val time = track.airedTime
    val artist = track.artist
    val title = track.title
    val item = FavoriteItem(title, artist, cover, null, 1)
    // Reading favorites.value here makes the card recompose whenever the favorites list changes.
    val isFav = favorites.value.containsFavorite(item)
    val onToggle = remember(scope, item) { FavoriteToggleAction(scope, item) }
    // A long press stores this track in the shared finding state.
    val onFind = remember(track) { FindTrackAction(track, finding) }
    TrackCard(cover, time, artist, title, isFav, onToggle, onLongClick = onFind)
}
