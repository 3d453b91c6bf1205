/*
 * Renders one producer filter chip, selected while the filter equals that producer's code;
 * clicking it sets the filter through SelectProducerAction.
 */
package gr.quaratra.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

internal class ProducerChipItem(
    private val items: List<*>,
    private val producerCode: Int?,
    private val selectedChip: FocusRequester,
    private val filter: MutableState<Int?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException unless the entry at this index is an OffcastProducer.
        val producer = items[index] as OffcastProducer
        val selected = filter.value == producer.code
        // the chip of the preselected producer takes the initial focus
        val chipModifier = if (producerCode != null && producer.code == producerCode) Modifier.focusRequester(selectedChip) else Modifier
        OffChip(producer.name, selected, SelectProducerAction(producer, filter), modifier = chipModifier)
    }
}
