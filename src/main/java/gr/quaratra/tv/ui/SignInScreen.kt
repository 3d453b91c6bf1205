/*
 * Builds a two-panel TV sign-in screen. The left panel has username and password fields and a
 * submit button, plus a resume row while OffApi.signedOutAs holds a value. The right panel shows a
 * hand-off panel once nearby peers are found, and a no-account panel otherwise. Typed text and
 * loading and error state live in remembered Compose state. submit launches OffApi.login on the
 * screen's coroutine scope and calls onSignedIn only if login returns without throwing.
 * FocusRequesters drive the initial focus, the move from username to password, and submitting from
 * the password keyboard.
 */
package gr.quaratra.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import gr.quaratra.tv.data.Handoff
import gr.quaratra.tv.data.HandoffPeer
import gr.quaratra.tv.data.OffApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Sign in with an Offradio account: type username + password, resume the account that was signed out,
 *  or hand off from another signed-in TV on the same network. */
@Composable
fun SignInScreen(onSignedIn: () -> Unit) {
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val user = remember { FocusRequester() }
    val pass = remember { FocusRequester() }

    // Username needs a non-whitespace character, but the password only needs to be non-empty. So
    // username "  " blocks submitting, while password " " allows it. The button is also disabled
    // while a login is running.
    val canSubmit = !isLoading && username.isNotBlank() && password.isNotEmpty()

    // "Resume <label>": the account that was signed out, offered back without a password.
    val signedOutAs by OffApi.signedOutAs.collectAsState()
    val reconnect = remember { FocusRequester() }
    // Set once a resume was offered, so the username field gets focus when it goes away.
    var offeredReconnect by remember { mutableStateOf(false) }

    // ok is whatever canSubmit was in the composition that built the calling lambda. Only the
    // username is trimmed before login. isLoading is reset in finally, so it goes back to false
    // after success as well as after failure.
    fun submit(ok: Boolean, scope: CoroutineScope, onSignedIn: () -> Unit) {
        if (!ok) return
        scope.launch {
            // Clearing error before each attempt hides the previous failure's message while the
            // new attempt runs.
            isLoading = true; error = null
            try {
                OffApi.login(username.trim(), password)
                onSignedIn()
            } catch (e: Exception) {
                error = e.message ?: "Sign in failed."
            } finally {
                isLoading = false
            }
        }
    }

    // This reruns on every change of signedOutAs. offeredReconnect makes sure focus jumps to the
    // username field only when a resume row that was actually shown disappears, not on a first
    // composition where signedOutAs starts out null.
    LaunchedEffect(signedOutAs) {
        if (signedOutAs != null) offeredReconnect = true
        else if (offeredReconnect) runCatching { user.requestFocus() }  // resume gone → back to the username field
    }
    // Runs once and reads the current value directly. runCatching stops a throwing requestFocus,
    // such as one whose requester is not attached yet, from crashing the effect.
    LaunchedEffect(Unit) {                                           // initial focus: resume button if offered, else username
        runCatching { if (OffApi.signedOutAs.value != null) reconnect.requestFocus() else user.requestFocus() }
    }

    // Cross-device hand-off: other signed-in TVs found on the local network.
    val handoffCtx = LocalContext.current
    // Remembered so recomposition reuses the same flow instead of creating a new one and
    // restarting its collection.
    val peersFlow = remember { Handoff.peers(handoffCtx) }
    val foundPeers by peersFlow.collectAsState(initial = emptyList())
    var peers by remember { mutableStateOf(emptyList<HandoffPeer>()) }
    // For example, scans returning [A], then [], then [A, B] leave peers as [A], [A], [A, B]. Once
    // a TV has been found, peers never goes back to empty.
    LaunchedEffect(foundPeers) { if (foundPeers.isNotEmpty()) peers = foundPeers } // keep the last TVs found
    // through an empty scan.

    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
        Panel(Modifier.weight(1f).fillMaxSize(), padding = 28.dp) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Eyebrow("Offradio Premium")
                // The resume row appears only while an account is waiting. ReconnectButton carries
                // the reconnect requester that the initial focus effect targets.
                if (signedOutAs != null) {
                    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        ReconnectButton(Modifier.focusRequester(reconnect))
                        Text("as $signedOutAs", style = OffType.heading)
                    }
                    Text("Or sign in with another account:", color = OffMuted, style = OffType.body)
                }
                // The title shrinks from 50sp to 36sp when the resume row takes up space above it.
                Caps(
                    "Sign in.",
                    OffType.display.copy(fontSize = if (signedOutAs != null) 36.sp else 50.sp),
                )
                Text(
                    "Use the username and password you created in the Offradio app.",
                    color = OffMuted,
                    style = OffType.body,
                )

                // ImeAction.Next fires onNext, which Field routes to onDone, so the keyboard
                // action moves focus to the password field.
                Field(
                    "Username", username, { username = it }, Modifier.focusRequester(user),
                    KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                    onDone = { pass.requestFocus() },
                )
                Field(
                    "Password", password, { password = it }, Modifier.focusRequester(pass),
                    KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                    isPassword = true,
                    onDone = { submit(canSubmit, scope, onSignedIn) },
                )

                // The label switches to a progress text while isLoading is true. enabled follows
                // the same canSubmit check that submit receives.
                OffButton(
                    if (isLoading) "Signing in…" else "Sign in & unlock",
                    { submit(canSubmit, scope, onSignedIn) },
                    selected = true,
                    enabled = canSubmit,
                )

                // Set only by a failed login and cleared when the next attempt starts.
                if (error != null) Text(error!!, color = OffRed, style = OffType.body)

                Text(
                    "Forgot your password? Open the Offradio app and follow the instructions to reset it.",
                    color = OffMuted,
                    style = OffType.label,
                )

                // The hint stays hidden for the rest of the screen's life once any peer is found,
                // because peers never returns to empty.
                if (peers.isEmpty()) Text(
                    "Offradio signed in on another TV in your home? Open it on that TV (same network) and “Sign in from …” appears here: no typing.",
                    color = OffMuted, style = OffType.label,
                )
            }
        }
        // Right panel: hand-off when another TV was found, otherwise the no-account panel.
        if (peers.isNotEmpty()) {
            // takeFocus is true only when no signed-out account is waiting to be resumed.
            HandoffPanel(peers, onSignedIn, takeFocus = signedOutAs == null, modifier = Modifier.weight(1f).fillMaxSize())
        } else {
            // Both panels use weight 1f, so they split the row's width equally.
            NoAccountPanel(Modifier.weight(1f).fillMaxSize())
        }
    }
}

/** A labelled TextField on a flat surface that turns red on focus. */
@Composable
private fun Field(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier,
    keyboard: KeyboardOptions,
    isPassword: Boolean = false,
    onDone: () -> Unit,
) {
    // This flag is local to each field and is updated by onFocusChanged. It drives the lighter
    // background and the red border in decorationBox.
    var focused by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        Caps(label, OffType.eyebrow)
        // onDone and onNext both call the same callback, so each caller decides what its keyboard
        // action does, whatever ImeAction it sets.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
            textStyle = OffType.heading,
            keyboardOptions = keyboard,
            keyboardActions = KeyboardActions(onDone = { onDone() }, onNext = { onDone() }),
            visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
            cursorBrush = SolidColor(OffRed),
            modifier = modifier
                .fillMaxWidth()
                .onFocusChanged { focused = it.isFocused },
            decorationBox = { inner ->
                Box(
                    Modifier
                        .fillMaxWidth()
                        .background(if (focused) Color(0xFF555555) else Color(0xFF3A3A3A))
                        .border(2.dp, if (focused) OffRed else Color.Transparent)
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                ) { inner() }
            },
        )
    }
}
