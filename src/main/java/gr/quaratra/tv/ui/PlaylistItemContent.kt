/*
 * Renders one timeline row for the track at a given index, taking its now-playing and favorite
 * flags from shared state. A click toggles the track's favorite in a coroutine launched on
 * coroutineScope, and a long click stores the track in finding.
 */
package gr.quaratra.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import gr.quaratra.tv.data.Favorite
import gr.quaratra.tv.data.FavoriteItem
import gr.quaratra.tv.data.FavoritesStore
import gr.quaratra.tv.data.PlaylistTrack
import gr.quaratra.tv.data.containsFavorite
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Item content of the track timeline: one row per track; the first row of today
// is marked as now playing. Toggling a favorite ignores failures.
internal class PlaylistItemContent(
    private val items: List<PlaylistTrack>,
    private val today: LocalDate,
    private val coroutineScope: CoroutineScope,
    private val day: MutableState<LocalDate>,
    private val favorites: State<List<Favorite>>,
    private val finding: MutableState<PlaylistTrack?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val t = items[i]
        // Only index 0 counts as now playing, and only while today is the selected day; on any
        // other day no row is marked.
        val isNowPlaying = i == 0 && day.value == today
        // Built on each recomposition from the track's title, artist and cover, with the fourth
        // argument null.
        val fav = FavoriteItem(t.title, t.artist, t.coverUrl, null, FavoriteItem.TRACK)
        val isFav = favorites.value.containsFavorite(fav)
        TimelineRow(
            track = t,
            latest = isNowPlaying,
            favorite = isFav,
            onClick = { coroutineScope.launch { runCatching { FavoritesStore.toggle(fav) } } },
            onLongClick = { finding.value = t },
        )
    }
}
