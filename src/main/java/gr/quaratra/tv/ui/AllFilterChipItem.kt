/*
 * Renders the "All" chip. It shows as selected while the filter is null, and clicking it clears
 * the filter back to null.
 */
package gr.quaratra.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AllFilterChipItem(
    private val filter: MutableState<Int?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = OffChip("All", filter.value == null, {
        filter.value = null
    })
}
