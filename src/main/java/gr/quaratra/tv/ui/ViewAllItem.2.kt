package gr.quaratra.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Each click passes the stored code to onAllOffcasts.
 */
internal class ViewAllItem(
    private val onAllOffcasts: (Int) -> Unit,
    private val code: Int,
) {
    @Composable
    fun LazyItemScope.Content() {
        ViewAllCard(onClick = { onAllOffcasts(code) })
    }
}
