/*
 * Packs every input of the home list into one object that LazyColumn takes as its content lambda.
 * HomeScreen builds a new one on each composition with the current rows and state holders. invoke
 * runs homeScreenListContent with them. The State and MutableState fields are holders, so item
 * content still sees their later values. rows and favoriteSongCount stay fixed until a new
 * instance is built.
 */
package gr.quaratra.tv.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import gr.quaratra.tv.OnDemand
import gr.quaratra.tv.RadioViewModel
import gr.quaratra.tv.data.Cue
import gr.quaratra.tv.data.Episode
import gr.quaratra.tv.data.Favorite
import gr.quaratra.tv.data.OffProducer
import gr.quaratra.tv.data.PlaylistTrack
import gr.quaratra.tv.data.Schedule
import kotlinx.coroutines.CoroutineScope

/**
 * Captures every value the home list content needs, so invoking it with a LazyListScope builds the
 * list from these fixed values.
 */
class HomeListContent(
    val rows: List<*>,
    val radio: RadioViewModel,
    val heroFocus: FocusRequester,
    val listState: LazyListState,
    val schedule: State<Schedule>,
    val signedOutAs: State<String?>,
    val favorites: State<List<Favorite>>,
    val cues: State<List<Cue>>,
    val currentCue: State<Cue?>,
    val scope: CoroutineScope,
    val playlistRow: LazyListState,
    val onViewAll: (Route) -> Unit,
    val played: MutableState<List<PlaylistTrack>>,
    val onProducer: (Int) -> Unit,
    val finding: MutableState<PlaylistTrack?>,
    val onPlay: (OnDemand) -> Unit,
    val requesting: MutableState<Favorite?>,
    val offcasts: MutableState<List<Episode>>,
    val favoriteSongCount: Int,
    val offcastProducers: MutableState<Map<String, OffProducer>>,
) : (LazyListScope) -> Unit {

    /**
     * LazyColumn calls this with its list scope whenever it needs the items. It adds no items
     * itself.
     */
    override fun invoke(listScope: LazyListScope) {
        // Arguments are passed by position, so their order must match homeScreenListContent's
        // parameters, with listScope last.
        homeScreenListContent(
            rows, radio, heroFocus, listState, schedule, signedOutAs, favorites, cues, currentCue,
            scope, playlistRow, onViewAll, played, onProducer, finding, onPlay,
            requesting, offcasts, favoriteSongCount, offcastProducers, listScope
        )
    }
}
