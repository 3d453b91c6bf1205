/*
 * Wraps one day's Schedule as a lazy-list item, drawing it with ProgramRow and passing onProducer
 * through unchanged.
 */
package gr.quaratra.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import gr.quaratra.tv.data.Schedule

internal class FreeHomeProgramItem(
    val day: Schedule,
    val onProducer: (Int) -> Unit,
) {

    @Composable
    fun invoke(lazyItemScope: LazyItemScope) {
        ProgramRow(day, onProducer)
    }
}
