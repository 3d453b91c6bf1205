package gr.quaratra.tv.ui

import androidx.compose.runtime.MutableState
import gr.quaratra.tv.data.PlaylistTrack
import java.time.LocalDate
import kotlinx.coroutines.flow.FlowCollector

// Paged fetch: once the emitted index comes within four items of the end of the
// list, load more tracks (the previous day) by calling the suspending loadMore.
internal class PagingCollector(
    private val tracks: MutableState<List<PlaylistTrack>>,
    private val today: LocalDate,
    private val isLoading: MutableState<Boolean>,
    private val done: MutableState<Boolean>,
    private val day: MutableState<LocalDate>,
    private val page: MutableState<Int>,
) : FlowCollector<Int> {
    /**
     * Runs for every emitted index. Loading starts once the index reaches size minus four, so with
     * 20 tracks index 16 triggers it, and with an empty list any non-negative index does.
     */
    override suspend fun emit(value: Int) {
        if (value >= tracks.value.size - 4) loadMore(today, isLoading, done, day, page, tracks)
    }
}
