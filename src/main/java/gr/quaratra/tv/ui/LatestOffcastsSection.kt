/*
 * Inside a lazy list item, builds a titled row with one card per episode in the current offcast
 * list, each paired with its producer for artwork and label. Reading the state holders during
 * composition makes the row recompose when episodes, producers or favourites change; a card click
 * passes its on-demand item to the play callback.
 */
package gr.quaratra.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import gr.quaratra.tv.OnDemand
import gr.quaratra.tv.data.Episode
import gr.quaratra.tv.data.Favorite
import gr.quaratra.tv.data.OffProducer
import gr.quaratra.tv.data.containsFavorite
import gr.quaratra.tv.data.firstUrl

// Card row with the latest offcasts, followed by a "view all" card.
internal class LatestOffcastsSection(
    private val favorites: State<List<Favorite>>,
    private val onPlayOffcast: (OnDemand) -> Unit,
    private val onViewAll: (Route) -> Unit,
    private val offcasts: MutableState<List<Episode>>,
    private val producers: MutableState<Map<String, OffProducer>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        CardRow("Latest offcasts") {
            val list = offcasts.value
            // Duplicate episode IDs would break lazy-list keying, since keys must be unique.
            items(list, key = { it.episodeID }) { episode ->
                val producer = episode.producerCode?.let { producers.value[it] }
                val img = firstUrl(episode.episodeArt, producer?.imageUrl)
                val item = episode.toOnDemand(producer, img)
                OffcastCard(
                    image = img,
                    date = episode.date,
                    producer = producer?.displayName ?: "Offcast",
                    title = episode.title ?: "",
                    selected = favorites.value.containsFavorite(item.favoriteItem()),
                    onClick = { onPlayOffcast(item) },
                    resumeId = item.mediaUrl,
                )
            }
            item {
                ViewAllCard({ onViewAll(Route.Offcasts) })
            }
        }
    }
}
