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
        // Keys come from cue.start, so each cue in the list needs a distinct start.
        items(list, key = { "cue-" + it.start }) { cue ->
            val item = FavoriteItem(cue.title, cue.artist, cue.coverUrl, null, FavoriteItem.TRACK)
            // Equality with the current cue marks the playing card; a null current cue matches
            // nothing.
            val isNow = cue == currentCue.value
            val coverUrl = cue.coverUrl
            var startLabel = cue.startMmss
            if (isNow) {
                // For example, "03:15" becomes "Now · 03:15".
                startLabel = "Now · " + startLabel
            }
            val artist = cue.artist
            val title = cue.title
            val favored = favorites.value.containsFavorite(item)
            val onClick = { radio.seekTo(cue.startMs) }
            // Hold launches the toggle in the given scope; the trailing Unit keeps the Job from
            // being returned.
            val onHold = {
                scope.launch { toggleFavorite(item) }
                Unit
            }
            TrackCard(
                coverUrl,
                startLabel,
                artist,
                title,
                favored,
                onClick,
                onLongClick = onHold,
                highlight = isNow,
            )
        }
    }
}
