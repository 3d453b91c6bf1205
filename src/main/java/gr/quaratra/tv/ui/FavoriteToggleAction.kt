package gr.quaratra.tv.ui

import gr.quaratra.tv.data.FavoriteItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Press-to-toggle favorite handler for one track card: toggles [item] in [scope]. */
class FavoriteToggleAction(
    private val scope: CoroutineScope,
    private val item: FavoriteItem,
) : () -> Unit {
    override fun invoke() {
        toggle()
    }

    fun toggle() {
        // Returns at once; each call launches a separate coroutine in scope to do the toggle.
        scope.launch { toggleFavorite(item) }
    }
}
