/*
 * Fills a titled card row with one TrackCard per cue, counting the cues and marking the cue equal
 * to currentCue as now playing. Each card shows whether a track FavoriteItem built from its cue is
 * already in favorites. Pressing seeks the view model to the cue's start, and holding toggles that
 * favorite.
 */
package gr.quaratra.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import gr.quaratra.tv.RadioViewModel
import gr.quaratra.tv.data.Cue
import gr.quaratra.tv.data.Favorite
import gr.quaratra.tv.data.FavoriteItem
import gr.quaratra.tv.data.containsFavorite
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.PremiumTracklist(
    cues: State<List<Cue>>,
    currentCue: State<Cue?>,
    favorites: State<List<Favorite>>,
    radio: RadioViewModel,
    scope: CoroutineScope,
) {
    CardRow(
        title = "Tracklist",
        count = cues.value.size,
        subtitle = "Press = play from here · Hold = ♥",
    ) {
        val list = cues.value
        // Item keys come from cue.start, so each cue in the list needs a distinct start value.
        items(list, key = { "cue-" + it.start }) { cue ->
            val item = FavoriteItem(cue.title, cue.artist, cue.coverUrl, null, FavoriteItem.TRACK)
            // Equality against currentCue decides the highlight, so no card is marked while it is
            // null.
            val isNow = cue == currentCue.value
            var startLabel = cue.startMmss
            if (isNow) {
                startLabel = "Now · " + startLabel
            }
            TrackCard(
                cue.coverUrl,
                startLabel,
                cue.artist,
                cue.title,
                favorites.value.containsFavorite(item),
                { radio.seekTo(cue.startMs) },
                // Hold launches the toggle in the given scope.
                onLongClick = { scope.launch { toggleFavorite(item) } },
                highlight = isNow,
            )
        }
    }
}
