/*
 * Renders the producer at an index as a 116 dp card whose click passes that producer's id to
 * onOpen.
 */
package gr.quaratra.tv.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import gr.quaratra.tv.data.Producer

internal class ProducerGridItem(
    private val items: List<Producer>,
    private val onOpen: (Int) -> Unit,
) {
    @Composable
    fun LazyGridItemScope.Content(index: Int) {
        val producer = items[index]
        ProducerCard(producer, 116.dp) { onOpen(producer.id) }
    }
}
