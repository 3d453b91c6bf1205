/*
 * Collects emitted indices and calls loadMore with the shared list, paging, filter and error state
 * once an index nears the end of the loaded episodes.
 */
package gr.quaratra.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import gr.quaratra.tv.data.Episode
import gr.quaratra.tv.data.OffProducer
import kotlinx.coroutines.flow.FlowCollector

internal class LoadMoreCollector(
    private val episodes: MutableState<List<Episode>>,
    private val isLoading: MutableState<Boolean>,
    private val page: MutableIntState,
    private val totalPages: MutableIntState,
    private val filter: MutableState<Int?>,
    private val producers: MutableState<Map<String, OffProducer>>,
    private val error: MutableState<String?>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // near the end -> fetch the next OffCast page
        if (value >= episodes.value.size - 6) {
            loadMore(isLoading, page, totalPages, filter, episodes, producers, error)
        }
    }
}
