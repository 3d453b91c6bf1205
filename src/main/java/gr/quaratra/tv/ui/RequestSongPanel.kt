/*
 * Renders the song-request dialog body, with a title, the song, a status message and action
 * buttons. The shared status state drives the view: null means nothing has been sent yet, "sent"
 * means success and hides the buttons, and any other string is an error shown in red. Pressing
 * send launches WhisperStore.send in the given scope. The sending flag blocks a second send while
 * one is in flight, and the result or error text is written back into status.
 */
package gr.quaratra.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import gr.quaratra.tv.data.WhisperStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RequestSongPanel(
    private val song: String,
    private val status: MutableState<String?>,
    private val sendFocus: FocusRequester,
    private val scope: CoroutineScope,
    private val onFind: (() -> Unit)?,
    private val onDismiss: () -> Unit,
    private val sending: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(panel: BoxScope) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Eyebrow("Whisper")
            Caps(if (status.value == "sent") "Request sent" else "Request this song?", OffType.title)
            Text(song, style = OffType.heading)
            val current = status.value
            // Any value other than null or "sent" is the error text set by sendRequestOnClick, and
            // it is shown unchanged.
            val message = when (current) {
                null -> "It goes to the studio as a Whisper, from your account."
                "sent" -> "The studio will see it in Whisper."
                else -> current
            }
            Text(
                message,
                color = if (status.value.let { it != null && it != "sent" }) OffRed else OffMuted,
                style = OffType.body
            )
            if (status.value != "sent") Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top
            ) {
                val label = if (sending.value) "Sending…" else "Send request"
                // The lambda is rebuilt only when scope or song changes, so recompositions keep
                // passing the same click handler.
                val onClick = remember(scope, song) {
                    { sendRequestOnClick(scope, sending, song, status) }
                }
                OffButton(label, onClick, selected = true, modifier = Modifier.focusRequester(sendFocus))
                onFind?.let { find -> OffButton("Find it on", find, icon = OffIcons.Search) }
                OffButton("Cancel", onDismiss)
            }
        }
    }

    private fun sendRequestOnClick(
        scope: CoroutineScope,
        sending: MutableState<Boolean>,
        song: String,
        status: MutableState<String?>
    ) {
        // While a request is in flight, clicks do nothing until sending is reset below.
        if (sending.value) return
        sending.value = true
        scope.launch {
            val s = try {
                WhisperStore.send("🎵 Request: $song", song)
                "sent"
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine stops instead of showing the
                // cancellation as an error message.
                if (e is CancellationException) throw e
                e.message ?: "Not sent. Try again."
            }
            // Status is set before sending is cleared, so the panel shows either the confirmation
            // or the error text.
            status.value = s
            sending.value = false
        }
    }
}
