/*
 * Shows a card row titled "Meet the team", with one card for each producer; clicking a card passes
 * that producer's id to onProducer.
 */
package gr.quaratra.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import gr.quaratra.tv.data.Producer

internal class FreeHomeCardRow(
    val onProducer: (Int) -> Unit,
    val producers: MutableState<List<Producer>>,
) {

    @Composable
    fun invoke(item: LazyItemScope) {
        // The content lambda is remembered only while onProducer stays the same, but it reads
        // producers.value each time it runs, so list changes still appear.
        val rowContent = remember<LazyListScope.() -> Unit>(onProducer) {
            {
                val list = producers.value
                // Keys must be unique, so two producers sharing an id are not allowed in this row.
                items(list, key = { it.id }) { producer ->
                    val onClick = remember(onProducer, producer) { { onProducer(producer.id) } }
                    ProducerCard(producer, onClick = onClick)
                }
            }
        }
        CardRow("Meet the team", content = rowContent)
    }
}
