/*
 * Shows a paged grid of offcast episodes under a row of producer chips that filter it.
 * OffcastsScreen holds the list, paging, loading and error state. A snapshotFlow of the grid's
 * last visible index feeds LoadMoreCollector, together with that state. Changing the filter resets
 * all paging state and restarts the flow. loadMore refuses to start while a fetch is running or
 * after the last page has arrived.
 */
package gr.quaratra.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import gr.quaratra.tv.OnDemand
import gr.quaratra.tv.data.Episode
import gr.quaratra.tv.data.FavoritesStore
import gr.quaratra.tv.data.OffApi
import gr.quaratra.tv.data.OffProducer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map

/** The card width of the episode grid. */
val GridCard: Dp = 140.dp

/**
 * Episodes asked for in each request. Page numbers sent to the API start at 1.
 */
private const val PageSize = 24

/** The episode grid with a producer filter; [producerCode] comes preselected. */
@Composable
fun OffcastsScreen(producerCode: Int?, onPlay: (OnDemand) -> Unit) {
    // Seeded once from producerCode. remember has no key, so a new producerCode at the same call
    // site does not reset it.
    val filter = remember { mutableStateOf(producerCode) }
    val episodes = remember { mutableStateOf<List<Episode>>(emptyList()) }
    val isLoading = remember { mutableStateOf(false) }
    // 0 means no page has loaded yet. totalPages stays 0 until the first reply sets it.
    val page = remember { mutableIntStateOf(0) }
    val totalPages = remember { mutableIntStateOf(0) }
    val producers = remember { mutableStateOf<Map<String, OffProducer>>(emptyMap()) }
    val error = remember { mutableStateOf<String?>(null) }
    val chips = remember { mutableStateOf<List<OffcastProducer>>(emptyList()) }
    val favoriteItems = FavoritesStore.items.collectAsState()
    val favorites = remember { derivedStateOf { favoriteItems.value.orEmpty() } }
    val selectedChip = remember { FocusRequester() }
    val grid = rememberLazyGridState()

    LaunchedEffect(Unit) {
        // A failed producer fetch leaves no chips, and producers without a code get no chip.
        chips.value = runCatching { OffApi.producers() }.getOrDefault(emptyList())
            .mapNotNull { p -> p.code?.let { OffcastProducer(it, p.displayName) } }
        // requestFocus can throw when the chip's requester is not attached yet, so a failure is
        // ignored.
        if (producerCode != null) runCatching { selectedChip.requestFocus() }
    }
    LaunchedEffect(filter.value) {
        // The reset comes before collecting, so loadMore's page check starts again from page 1 for
        // the new filter.
        episodes.value = emptyList(); page.intValue = 0; totalPages.intValue = 0; error.value = null
        // Near the end of the grid, and each time a page has landed, the next page is asked for.
        snapshotFlow { (grid.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) to isLoading.value }
            .filter { !it.second }.map { it.first }
            .collect(LoadMoreCollector(episodes, isLoading, page, totalPages, filter, producers, error))
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Caps("Offcasts", OffType.title)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp), contentPadding = PaddingValues(4.dp)) {
            item { AllFilterChipItem(filter)(this) }
            items(chips.value.size) { i -> ProducerChipItem(chips.value, producerCode, selectedChip, filter)(this, i) }
        }
        error.value?.let { Text(it, color = OffRed, style = OffType.body) }
        val list = episodes.value
        // The empty message needs no load in flight and no error on screen.
        if (list.isEmpty() && !isLoading.value && error.value == null) {
            Text("No offcasts yet.", color = OffMuted, style = OffType.heading)
        }
        LazyVerticalGrid(
            columns = GridCells.Adaptive(GridCard),
            state = grid,
            contentPadding = PaddingValues(8.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // Episode ids key the grid cells. loadMore skips ids already listed, because duplicate
            // keys make the lazy grid throw.
            items(list.size, key = { list[it].episodeID }) { i ->
                EpisodeGridItem(list, chips.value, onPlay, producers, favorites, filter)(this, i)
            }
        }
    }
}

/** Fetches the next page of offcasts for the filter, keeping the producers by code. */
internal suspend fun loadMore(
    isLoading: MutableState<Boolean>,
    page: MutableIntState,
    totalPages: MutableIntState,
    filter: MutableState<Int?>,
    episodes: MutableState<List<Episode>>,
    producers: MutableState<Map<String, OffProducer>>,
    error: MutableState<String?>,
) {
    // Skips while a fetch runs, and once at least one page has loaded and page has reached
    // totalPages. For example, page 3 with totalpages 3 stops, while page 0 always fetches.
    if (isLoading.value || (page.intValue > 0 && page.intValue >= totalPages.intValue)) return
    isLoading.value = true
    try {
        val next = OffApi.offcasts(page.intValue + 1, PageSize, filter.value)
        // Producers are keyed by their code as text. += merges the maps, so a later page's
        // producer replaces an earlier one with the same code.
        producers.value += next.producers.orEmpty().mapNotNull { p -> p.code?.let { it.toString() to p } }
        val seen = episodes.value.map { it.episodeID }.toSet()
        // Only episodes whose id is not listed yet are appended, so overlapping pages add no
        // duplicates.
        episodes.value += next.items.orEmpty().filter { it.episodeID !in seen }
        page.intValue += 1
        totalPages.intValue = next.totalpages
        error.value = null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = e.message ?: "Couldn't load the offcasts."
    } finally {
        // Cleared on every path, so the flow's isLoading filter lets the next index through again.
        isLoading.value = false
    }
}
