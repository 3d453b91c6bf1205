/*
 * Click callback that sets the shared filter to this producer's code, selecting its chip.
 */
package gr.quaratra.tv.ui

import androidx.compose.runtime.MutableState

internal class SelectProducerAction(
    private val producer: OffcastProducer,
    private val filter: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        filter.value = producer.code
    }
}
