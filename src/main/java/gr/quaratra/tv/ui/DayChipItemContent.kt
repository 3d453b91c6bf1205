package gr.quaratra.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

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
        // Today and yesterday get words. Other days show weekday, two-digit day and month
        // abbreviation, always in English whatever the device locale.
        val label = when {
            date == today -> "Today"
            date == today.minusDays(1) -> "Yesterday"
            else -> date.format(DateTimeFormatter.ofPattern("EEE dd MMM", Locale.ENGLISH))
        }
        // A chip is selected only when its date equals day.value. If day.value is not in items, no
        // chip is selected.
        OffChip(
            label = label,
            selected = date == day.value,
            onClick = { day.value = date },
        )
    }
}
