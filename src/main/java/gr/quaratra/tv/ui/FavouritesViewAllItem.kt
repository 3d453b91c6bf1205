/*
 * Lazy-list item showing a view-all card that passes the favourites route to the callback on
 * click.
 */
package gr.quaratra.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class FavouritesViewAllItem(private val onViewAll: (Route) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ViewAllCard({ onViewAll(Route.Favourites) })
    }
}
