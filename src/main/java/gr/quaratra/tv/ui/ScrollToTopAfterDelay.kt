package gr.quaratra.tv.ui

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.delay

/**
 * Waits briefly, then animates the list back to its first item.
 */
internal suspend fun scrollToTopAfterDelay(listState: LazyListState) {
    // Waits 60 ms before scrolling; the call suspends until the scroll animation finishes.
    delay(60)
    listState.animateScrollToItem(0)
}
