/*
 * Callback that marks a favourite as the pending request by storing it in shared state.
 */
package gr.quaratra.tv.ui

import androidx.compose.runtime.MutableState
import gr.quaratra.tv.data.Favorite

internal class RequestFavouriteAction(private val fav: Favorite, private val requesting: MutableState<Favorite?>) : Function0<Unit> {
    override fun invoke() {
        requesting.value = fav
    }
}
