/*
 * Shows the playlist row: a lazy card list with one card per played track, then one trailing “View
 * all” card, passed to CardRow with the caller's scroll state. Track keys and content types are
 * looked up by index in playedTracks through TrackKeys and TrackContentType.
 */
package gr.quaratra.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import gr.quaratra.tv.data.Favorite
import gr.quaratra.tv.data.PlaylistTrack

import kotlinx.coroutines.CoroutineScope

/** Playlist row: one card per played track, followed by a “View all” card. */
@Composable
fun LazyItemScope.PlaylistRowItem(
    playlistRow: LazyListState,
    playedTracks: List<PlaylistTrack>,
    favorites: State<List<Favorite>>,
    scope: CoroutineScope,
    onViewAll: (Route) -> Unit,
    finding: MutableState<PlaylistTrack?>,
) {
    val rowContent: LazyListScope.() -> Unit = remember(playedTracks, favorites, scope, onViewAll) {
        {
            // Each card is keyed by its track's key, so it keeps its identity when the list
            // shifts, and NullContentType gives every track card a null content type.
            items(
                count = playedTracks.size,
                key = TrackKeys({ it.key }, playedTracks),
                contentType = TrackContentType(NullContentType, playedTracks),
            ) { index -> TrackItem(index, playedTracks, scope, favorites, finding) }
            item { ViewAllItem(onViewAll) }
        }
    }
    CardRow(title = "Offradio playlist", subtitle = "Press = ♥ · Hold = find it on", state = playlistRow, content = rowContent)
}
