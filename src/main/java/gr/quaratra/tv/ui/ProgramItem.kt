package gr.quaratra.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import gr.quaratra.tv.data.Schedule

/** Program row for one schedule [day]. */
@Composable
fun LazyItemScope.ProgramItem(day: Schedule, onProducer: (Int) -> Unit) {
    // Passes the day and producer callback to ProgramRow unchanged.
    ProgramRow(day, onProducer)
}
