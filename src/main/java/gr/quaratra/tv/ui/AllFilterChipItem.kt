package gr.quaratra.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AllFilterChipItem(
    private val filter: MutableState<Int?>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) = OffChip("All", filter.value == null) {
        filter.value = null
    }
}
