/*
 * Draws the trailing “View all” card, either as a composable that opens the playlist route or as a
 * class that passes its stored code on click.
 */
package gr.quaratra.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** The playlist row's trailing “View all” card; opens [Route.Playlist]. */
@Composable
fun LazyItemScope.ViewAllItem(onViewAll: (Route) -> Unit) {
    val viewAll = remember(onViewAll) { { onViewAll(Route.Playlist) } }
    ViewAllCard(viewAll)
}

internal class ViewAllItem(
    private val onAllOffcasts: (Int) -> Unit,
    private val code: Int,
) {
    @Composable
    fun LazyItemScope.Content() {
        ViewAllCard(onClick = { onAllOffcasts(code) })
    }
}
