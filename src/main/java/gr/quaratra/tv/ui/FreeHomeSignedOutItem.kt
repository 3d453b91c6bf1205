/*
 * Chooses the top hero of the home list from signedOutAs. If it holds a name, a ReconnectHero for
 * that name is shown; otherwise a PremiumHero calls onSignIn directly. Both use
 * scrollsToTopOnFocus with listState.
 */
package gr.quaratra.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import gr.quaratra.tv.RadioViewModel
import gr.quaratra.tv.data.OffApi

internal class FreeHomeSignedOutItem(
    val radio: RadioViewModel,
    val onSignIn: () -> Unit,
    val listState: LazyListState,
    val signedOutAs: State<String?>,
) {

    @Composable
    fun invoke(item: LazyItemScope) {
        // Reading the State here makes the item recompose whenever the name switches between null
        // and a value.
        val signedOutName = signedOutAs.value
        if (signedOutName != null) {
            // Reconnecting drops the stored sign-in before starting a new one.
            val onReconnect = remember(onSignIn) {
                {
                    OffApi.forgetSignIn()
                    onSignIn()
                }
            }
            ReconnectHero(radio, signedOutName, onReconnect, Modifier.scrollsToTopOnFocus(listState))
        } else {
            PremiumHero(radio, onSignIn, Modifier.scrollsToTopOnFocus(listState))
        }
    }
}
