package gr.quaratra.tv.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import gr.quaratra.tv.RadioViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Captures every value the home list content needs, so invoking it with a LazyListScope builds the
 * list from these fixed values.
 */
public final class HomeListContent(
    val rows: List<*>,
    val radio: RadioViewModel,
    val focusRequester: FocusRequester,
    val listState: LazyListState,
    val firstState: State<*>,
    val secondState: State<*>,
    val thirdState: State<*>,
    val fourthState: State<*>,
    val fifthState: State<*>,
    val scope: CoroutineScope,
    val rowState: LazyListState,
    val firstAction: Function1<*, *>,
    val firstMutableState: MutableState<*>,
    val secondAction: Function1<*, *>,
    val secondMutableState: MutableState<*>,
    val thirdAction: Function1<*, *>,
    val thirdMutableState: MutableState<*>,
    val fourthMutableState: MutableState<*>,
    val count: Int,
    val fifthMutableState: MutableState<*>,
) : (LazyListScope) -> Unit {

    override fun invoke(listScope: LazyListScope) {
        // Arguments are passed by position, so their order must match homeScreenListContent's
        // parameters, with listScope last.
        homeScreenListContent(
            rows, radio, focusRequester, listState, firstState, secondState, thirdState, fourthState, fifthState,
            scope, rowState, firstAction, firstMutableState, secondAction, secondMutableState, thirdAction,
            thirdMutableState, fourthMutableState, count, fifthMutableState, listScope
        )
    }
}
