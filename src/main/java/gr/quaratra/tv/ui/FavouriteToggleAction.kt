/*
 * Callback that toggles an item's favourite state asynchronously on the supplied scope.
 */
package gr.quaratra.tv.ui

import gr.quaratra.tv.data.FavoriteItem
import gr.quaratra.tv.data.FavoritesStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FavouriteToggleAction(private val scope: CoroutineScope, private val item: FavoriteItem) : Function0<Unit> {
    override fun invoke() {
        // Failures from the toggle are caught and dropped.
        scope.launch { runCatching { FavoritesStore.toggle(item) } }
    }
}
