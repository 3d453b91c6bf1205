/*
 * Renders one episode cell of the grid. It looks up the episode's producer, picks the artwork and
 * builds the playable OnDemand item, then passes them with the favorite state to OffcastCard.
 */
package gr.quaratra.tv.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import gr.quaratra.tv.OnDemand
import gr.quaratra.tv.data.Episode
import gr.quaratra.tv.data.Favorite
import gr.quaratra.tv.data.OffProducer
import gr.quaratra.tv.data.containsFavorite
import gr.quaratra.tv.data.firstUrl

internal class EpisodeGridItem(
    private val items: List<*>,
    private val producerList: List<OffcastProducer>,
    private val onPlay: (OnDemand) -> Unit,
    private val producers: MutableState<Map<String, OffProducer>>,
    private val favorites: State<List<Favorite>>,
    private val filter: MutableState<Int?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Throws ClassCastException unless the entry at this index is an Episode.
        val episode = items[index] as Episode

        val producer = episode.producerCode?.let { producers.value[it] }
        val artwork = firstUrl(episode.episodeArt, producer?.imageUrl)

        val item = episode.toOnDemand(producer, artwork)
        // Matches by comparing the numeric code, as a string, with producerCode; with no match the
        // name falls back to "Offcast".
        val producerName = producerList
            .firstOrNull { it.code.toString() == episode.producerCode }?.name ?: "Offcast"
        // Null titles become empty strings in both branches.
        val caption = if (producer != null) {
            offcastSubtitle(episode.title.orEmpty(), producer.displayName).orEmpty()
        } else episode.title.orEmpty()
        // The producer name shows only while no filter is set; the favorite mark and resume lookup
        // key off favoriteItem and mediaUrl.
        OffcastCard(
            image = artwork,
            date = episode.date,
            producer = producerName,
            title = caption,
            selected = favorites.value.containsFavorite(item.favoriteItem()),
            onClick = PlayAction(onPlay, item),
            width = GridCard,
            showProducer = filter.value == null,
            resumeId = item.mediaUrl,
        )
    }
}
