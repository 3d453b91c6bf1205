/*
 * Shows a grid of producers and a detail screen for one producer. The grid loads the producer list
 * once and lets ProducerGridItem draw each cell. The detail screen reloads the same list and picks
 * the entry whose id equals producerId. For premium users it then finds the matching OffApi
 * producer by offId and uses its code to fetch offcasts, which recent trims. Once the producer
 * loads, focus moves to the bio column, where a key handler scrolls the text. Any failed request
 * leaves empty or null state instead of throwing.
 */
package gr.quaratra.tv.ui

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.foundation.lazy.LazyItemScope
import gr.quaratra.tv.data.Favorite
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import gr.quaratra.tv.OnDemand
import gr.quaratra.tv.data.Episode
import gr.quaratra.tv.data.FavoritesStore
import gr.quaratra.tv.data.OffApi
import gr.quaratra.tv.data.OffProducer
import gr.quaratra.tv.data.OffradioApi
import gr.quaratra.tv.data.Producer
import java.time.LocalDate

/**
 * Least number of offcasts shown when too few fall within the last month.
 */
private const val MinRecent = 4
/**
 * Page size of the single offcasts request, so recent only ever sees this many episodes.
 */
private const val RecentFetch = 20

/** Grid of all producers; selecting one opens its detail screen. */
@Composable
fun ProducersScreen(onOpen: (Int) -> Unit) {
    var producers by remember { mutableStateOf<List<Producer>>(emptyList()) }
    LaunchedEffect(Unit) {
        // A failed request leaves the list empty, so the grid draws no cells and nothing retries.
        producers = runCatching { OffradioApi.producers() }.getOrDefault(emptyList())
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Eyebrow("The voices of OFF")
        Caps("Producers", OffType.title)
        LazyVerticalGrid(
            columns = GridCells.Fixed(6),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            contentPadding = PaddingValues(8.dp),
        ) {
            // Ids must be unique, because lazy grids reject duplicate keys.
            items(producers.size, key = { producers[it].id }) { index ->
                with(ProducerGridItem(producers, onOpen)) { Content(index) }
            }
        }
    }
}

@Composable
fun ProducerDetailScreen(
    producerId: Int,
    premium: Boolean,
    onPlay: (OnDemand) -> Unit,
    onAllOffcasts: (Int) -> Unit,
) {
    val favorites by FavoritesStore.items.collectAsState()
    var producer by remember { mutableStateOf<Producer?>(null) }
    var offcasts by remember { mutableStateOf<List<Episode>>(emptyList()) }
    var offProducer by remember { mutableStateOf<OffProducer?>(null) }
    val scroll = rememberScrollState()
    val coroutineScope = rememberCoroutineScope()
    val detailFocus = remember { FocusRequester() }

    // The full list is fetched again and searched, so an unknown id leaves producer null and the
    // screen draws nothing.
    LaunchedEffect(producerId) {
        val all = runCatching { OffradioApi.producers() }.getOrDefault(emptyList())
        producer = all.firstOrNull { it.id == producerId }
    }

    // Keyed on producer so focus is requested only after the bio column exists; requestFocus
    // throws if its requester is not attached, and that failure is ignored.
    LaunchedEffect(producer) {
        if (producer != null) {
            runCatching { detailFocus.requestFocus() }
        }
    }

    // Premium offcasts for the past month, or the four most recent when there are fewer.
    LaunchedEffect(producerId, premium) {
        // Non-premium users keep an empty offcasts list, which selects the lock notice below.
        if (!premium) return@LaunchedEffect
        val allProducers = runCatching { OffApi.producers() }.getOrNull() ?: return@LaunchedEffect
        val match = allProducers.firstOrNull { it.offId == producerId } ?: return@LaunchedEffect
        // Stored before the code check, so a producer without a code is still passed to the
        // episode items but gets no View all card.
        offProducer = match
        val code = match.code ?: return@LaunchedEffect
        val result = runCatching { OffApi.offcasts(1, RecentFetch, code) }.getOrNull()
        // Entries with no playable mediaUrl are dropped before recent runs, so its four-item
        // fallback counts only playable episodes.
        offcasts = recent(result?.items.orEmpty().filter { !it.mediaUrl.isNullOrBlank() })
    }

    // Nothing is drawn until the producer has loaded.
    val p = producer ?: return

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        // Profile hero: portrait beside a scrollable bio.
        Panel(Modifier.fillMaxWidth().heightIn(max = 300.dp), padding = 22.dp) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(26.dp),
                verticalAlignment = Alignment.Top,
            ) {
                RemoteImage(p.image, Modifier.size(210.dp, 250.dp))
                // Remembered against the scroll state and scope, so the handler is only rebuilt
                // when either one changes.
                val keyHandler = remember(scroll, coroutineScope) { ProducerBioKeyHandler(scroll, coroutineScope) }
                Column(
                    Modifier
                        .weight(1f)
                        .focusRequester(detailFocus)
                        .onPreviewKeyEvent(keyHandler::invoke)
                        .focusable()
                        .verticalScroll(scroll),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Eyebrow("Producer")
                    Caps(p.name, OffType.display, maxLines = 2)
                    p.slogan?.takeIf { it.isNotBlank() }?.let { Text(it, color = OffRed, style = OffType.heading) }
                    p.bio?.takeIf { it.isNotBlank() }?.let {
                        Text(it, color = Color.White.copy(alpha = 0.9f), style = OffType.body)
                    }
                }
            }
        }

        // Latest offcasts, Premium only, with a View all card when the producer has a code.
        if (premium && offcasts.isNotEmpty()) {
            CardRow("Latest offcasts", subtitle = "The last month · View all for the rest") {
                items(offcasts.size, key = { offcasts[it].episodeID }) { index ->
                    ProducerEpisodeItem(offcasts, index, p, offProducer, favorites, onPlay)
                }
                // The View all card appears only when the producer has a code, since that code is
                // what onAllOffcasts receives.
                offProducer?.code?.let { code ->
                    item(key = "all") {
                        with(ViewAllItem(onAllOffcasts, code)) { Content() }
                    }
                }
            }
        } else if (!premium) {
            // Premium users with no offcasts fall through both branches and see no section at all.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                LockBadge()
                Text("Their offcasts are part of Offradio Premium.", color = OffMuted, style = OffType.body)
            }
        }
    }
}

/** Episodes published within the last month; otherwise the first [MinRecent]. */
private fun recent(episodes: List<Episode>): List<Episode> {
    // The cutoff is inclusive, so an episode published exactly one month ago counts as recent.
    val cutoff = LocalDate.now().minusMonths(1)
    // Episodes with no publishedDay never count as recent, but they can still appear in the
    // fallback.
    val inMonth = episodes.filter { it.publishedDay?.let { date -> !date.isBefore(cutoff) } == true }
    // Example: of 20 episodes, 3 from this month gives the first 4 in API order, while 6 from this
    // month gives just those 6.
    return if (inMonth.size < MinRecent) episodes.take(MinRecent) else inMonth
}

/** One of the producer's latest offcasts; [ProducerDetailEpisodeItem] draws it. */
@Composable
private fun LazyItemScope.ProducerEpisodeItem(
    offcasts: List<Episode>,
    index: Int,
    producer: Producer,
    offProducer: OffProducer?,
    favorites: List<Favorite>?,
    onPlay: (OnDemand) -> Unit,
) {
    // The state holder is rebuilt whenever offProducer changes, while rememberUpdatedState keeps
    // one holder that always holds the latest favorites, with null turned into an empty list.
    val offProducerState = remember(offProducer) { mutableStateOf(offProducer) }
    val favoritesState = rememberUpdatedState(favorites.orEmpty())
    with(ProducerDetailEpisodeItem(offcasts, producer, onPlay, offProducerState, favoritesState)) { Content(index) }
}
