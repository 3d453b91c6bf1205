package gr.quaratra.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate

// Item content of the day selector: one chip per day; clicking a chip selects
// that day.
internal class DayChipItemContent(
    private val items: List<LocalDate>,
    private val today: LocalDate,
    private val day: MutableState<LocalDate>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val date = items[i]
        // A chip is selected only when its date equals day.value. If day.value is not in items, no
        // chip is selected.
        DayChip(date, today, selected = date == day.value, onClick = { day.value = date })
    }
}
