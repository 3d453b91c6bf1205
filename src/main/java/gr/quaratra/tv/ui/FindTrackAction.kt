package gr.quaratra.tv.ui

import androidx.compose.runtime.MutableState

import gr.quaratra.tv.data.PlaylistTrack

/** “Find” handler for one track card: stores [track] in the shared [finding] state. */
class FindTrackAction(
    private val track: PlaylistTrack,
    private val finding: MutableState<PlaylistTrack?>,
) : () -> Unit {
    override fun invoke() {
        find()
    }

    fun find() {
        // Overwrites any track stored earlier, so readers of finding only see the latest one.
        finding.value = track
    }
}
