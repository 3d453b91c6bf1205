/*
 * Two Compose screens let one TV sign in by having another TV on the same network approve it.
 * HandoffDialog runs on the signed-in TV: it shows the requesting device and platform, sends
 * Approve to approve, and sends both "Not now" and dismissal to decline. HandoffPanel runs on the
 * signed-out TV and lists peers. Picking one launches Handoff.signInFrom while asking holds that
 * peer, which swaps the list for a Cancel button. Success calls onSignedIn, a thrown exception
 * becomes error text, and asking is cleared in every case.
 */
package gr.quaratra.tv.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.tv.material3.Text
import gr.quaratra.tv.data.Handoff
import gr.quaratra.tv.data.HandoffPeer
import gr.quaratra.tv.data.HandoffRequest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// The "already signed in on another TV" handoff UI, driven by the D-pad.

/** Approval dialog shown on the TV that must authorize the incoming sign-in. */
@Composable
fun HandoffDialog(request: HandoffRequest) {
    // Back/outside dismisses as a refusal. Only Approve authorizes.
    Dialog(onDismissRequest = { request.decline() }) {
        // Remembered inside the dialog content and attached only to "Not now", so the
        // LaunchedEffect below can move focus there.
        val focus = remember { FocusRequester() }
        Panel(modifier = Modifier.width(560.dp), padding = 32.dp) {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Eyebrow("Offradio Premium")
                Caps("Sign in ${request.device}?", OffType.title, maxLines = 2)
                Text(
                    "${request.device} (${request.platform}) on your network asks to sign in with " +
                        "your account. Approve only if it's yours.",
                    color = OffMuted, style = OffType.body,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                    OffButton("Approve", onClick = { request.approve() }, selected = true)
                    OffButton("Not now", onClick = { request.decline() }, modifier = Modifier.focusRequester(focus))
                }
            }
        }
        // Seat focus on "Not now" — the safe default a remote's OK/center hits.
        // A short delay lets the dialog's content attach before focus is requested.
        LaunchedEffect(request) {
            delay(100)
            // runCatching absorbs the failure requestFocus raises if the requester is still
            // unattached after the delay; focus then stays wherever the system put it.
            runCatching { focus.requestFocus() }
        }
    }
}

/**
 * The signed-out "sign in from another TV" panel: lists nearby installs and asks one to
 * authorize. No typing, no code — that TV approves, we adopt.
 */
@Composable
fun HandoffPanel(
    peers: List<HandoffPeer>,
    onSignedIn: () -> Unit,
    takeFocus: Boolean,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The install we're currently asking to approve (with a Cancel so the user isn't stuck).
    var asking by remember { mutableStateOf<HandoffPeer?>(null) }
    // Holds the in-flight sign-in coroutine so Cancel can stop it. It is never reset after
    // completion, but Cancel only appears while asking is non-null, so only a live job is
    // cancelled.
    var job by remember { mutableStateOf<Job?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val focus = remember { FocusRequester() }

    // Seat focus on the first control whenever the asking state changes, if the panel
    // should take focus or is showing a request or an error.
    LaunchedEffect(asking) {
        // This is keyed on asking alone, yet a failure still reseats focus: finally moves asking
        // from the peer to null with error already set. If peers is empty, nothing holds the
        // requester and runCatching absorbs the failure.
        if (takeFocus || asking != null || error != null) { delay(100); runCatching { focus.requestFocus() } }
    }

    // Waits for the other TV to decide. Cancel stops the request without adopting.
    fun ask(peer: HandoffPeer) {
        error = null
        asking = peer
        // The scope comes from rememberCoroutineScope, so leaving composition also cancels a
        // pending request.
        job = scope.launch {
            try {
                Handoff.signInFrom(context, peer)
                onSignedIn()
            } catch (ce: CancellationException) {
                // Rethrown so that Cancel or leaving composition is not reported as an error;
                // finally still runs.
                throw ce
            } catch (e: Exception) {
                // Exceptions without a message fall back to a fixed text.
                error = e.message ?: "Sign in failed."
            } finally {
                // Runs on success, failure and cancellation alike, so the panel always returns to
                // the peer list.
                asking = null
            }
        }
    }

    Panel(modifier = modifier, padding = 28.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Eyebrow("On this network")
            Caps("Sign in from your other TV.", OffType.title, maxLines = 2)
            // Exactly one node carries the requester at a time: Cancel while asking, otherwise the
            // first peer button (index 0).
            asking?.let { peer ->
                Text("Press Approve on ${peer.name} with its remote.", style = OffType.heading)
                OffButton(
                    "Cancel",
                    onClick = { job?.cancel() },
                    modifier = Modifier.focusRequester(focus),
                )
            } ?: run {
                Text(
                    "Offradio is signed in on this TV in your home. Ask it, then press Approve " +
                        "on that TV. No typing.",
                    color = OffMuted, style = OffType.body,
                )
                peers.forEachIndexed { i, peer ->
                    OffButton(
                        "Sign in from ${peer.name}",
                        onClick = { ask(peer) },
                        modifier = if (i == 0) Modifier.focusRequester(focus) else Modifier,
                        selected = true,
                    )
                }
            }
            // Shown under either branch and cleared only when the next ask starts.
            error?.let { Text(it, color = OffRed, style = OffType.body) }
        }
    }
}
