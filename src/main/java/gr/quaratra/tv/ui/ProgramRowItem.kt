package gr.quaratra.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import gr.quaratra.tv.data.Show

/**
 * One slot of the program row; tapping it opens the show's producer when the id is numeric.
 */
internal class ProgramRowItem(
    private val items: List<Show>,
    private val onProducer: (Int) -> Unit,
    private val now: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val show = items[i]
        // Reading now.value here recomposes the chip when the clock ticks, so the on-air state
        // stays current.
        val on = show.isOnAir(now.value)
        // A non-numeric producerId gives null, so the tap does nothing.
        ScheduleChip(show, on) { show.producerId.toIntOrNull()?.let(onProducer) }
    }
}
