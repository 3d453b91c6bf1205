package gr.quaratra.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun focusSendAfterDelay(sendFocus: FocusRequester) {
    // Wait briefly, then move focus to the send button.
    delay(100)
    // A failed focus request, such as an unattached requester, is ignored.
    runCatching { sendFocus.requestFocus() }
}

internal suspend fun dismissAfterSent(
    status: MutableState<String?>,
    onDismiss: () -> Unit,
) {
    // Keep the sent confirmation on screen for a moment,
    // then close.
    if (status.value == "sent") {
        // Reached only after a successful send.
        delay(1800)
        onDismiss()
    }
}
