/*
 * Renders one episode card of a producer detail list from an index into items. It reads the
 * current OffProducer and favorites state during composition, takes artwork from firstUrl over the
 * episode art, the OffProducer image and the producer image in that order, and builds an OnDemand
 * from the episode. OffcastCard is marked selected when that item is among the favorites, and a
 * click hands the OnDemand to onPlay.
 */
package gr.quaratra.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import gr.quaratra.tv.OnDemand
import gr.quaratra.tv.data.Episode
import gr.quaratra.tv.data.Favorite
import gr.quaratra.tv.data.OffProducer
import gr.quaratra.tv.data.Producer
import gr.quaratra.tv.data.containsFavorite
import gr.quaratra.tv.data.firstUrl

internal class ProducerDetailEpisodeItem(
    private val items: List<Episode>,
    private val producer: Producer,
    private val onPlay: (OnDemand) -> Unit,
    private val offProducerState: MutableState<OffProducer?>,
    private val favoritesState: State<List<Favorite>>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val episode = items[index]
        val offProducer = offProducerState.value
        val art = firstUrl(
            episode.episodeArt,
            offProducer?.imageUrl,
            producer.image,
        )
        val onDemand = episode.toOnDemand(offProducer, art)
        OffcastCard(
            producer = offProducer?.displayName ?: producer.name,
            title = episode.title.orEmpty(),
            date = episode.date,
            image = art,
            resumeId = onDemand.mediaUrl,
            selected =
                favoritesState.value
                    .containsFavorite(onDemand.favoriteItem()),
            onClick = { onPlay(onDemand) },
        )
    }
}
