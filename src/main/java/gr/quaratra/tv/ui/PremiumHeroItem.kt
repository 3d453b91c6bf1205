/*
 * Shows NowPlayingHero as one lazy list item, passing the view model, the hero focus requester and
 * the current schedule.
 */
package gr.quaratra.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import gr.quaratra.tv.RadioViewModel
import gr.quaratra.tv.data.Schedule

@Composable
internal fun LazyItemScope.PremiumHeroItem(
    radio: RadioViewModel,
    heroFocus: FocusRequester,
    listState: LazyListState,
    scheduleState: State<Schedule>,
) {
    // Reading scheduleState.value here makes this item recompose when the schedule changes; the
    // modifier is built from the same listState.
    NowPlayingHero(
        radio,
        heroFocus,
        scheduleState.value,
        Modifier.scrollsToTopOnFocus(listState),
    )
}
