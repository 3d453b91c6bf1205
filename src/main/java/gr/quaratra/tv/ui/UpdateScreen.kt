/*
 * Renders the update screen and a self-dismissing update toast, both driven by the shared
 * Updater.state flow. The screen is a row of two panels: the left is built by UpdateScreenPanel
 * from the state holder, a focus requester and the install-permission flag, and the right switches
 * automatic updates through Updater.setAuto. Install permission is checked again whenever the
 * screen resumes or the update status changes, using a counter that a lifecycle observer bumps.
 * The toast shows a ready version, or an available one while auto is off, and hides each version
 * and status pair after 15 seconds.
 */
package gr.quaratra.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import gr.quaratra.tv.data.Updater
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun UpdateScreen() {
    // Keeps the State object as well as the delegated value, because UpdateScreenPanel and
    // downloadIfAvailable take the holder and can read a later value from it after a coroutine
    // resumes, rather than this composition's snapshot.
    val stateHolder = Updater.state.collectAsState()
    val state by stateHolder
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Focus target handed to the left panel; the effect at the end of this function moves focus to
    // it.
    val primary = remember { FocusRequester() }
    // Its value means nothing by itself; it only serves as a remember key so that canInstall is
    // computed again.
    val resumeTick = remember { mutableIntStateOf(0) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // Re-check the install permission whenever the screen resumes.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) resumeTick.intValue++
        }
        // Registered on the current lifecycle and removed on dispose, or when the lifecycle
        // instance changes, so no old observer keeps bumping the counter.
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    val info = state.available
    // Recomputed only when the tick or the status changes. For example, after the user grants
    // install permission in system settings and comes back, ON_RESUME raises the tick from 0 to 1
    // and the check runs again.
    val canInstall = remember(resumeTick.intValue, state.status) {
        Updater.canInstall(context)
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(24.dp),
        verticalAlignment = Alignment.Top
    ) {
        Panel(Modifier.weight(1.3f), padding = 32.dp) {
            // UpdateScreenPanel returns a function, which is called at once with the Panel
            // content's receiver.
            UpdateScreenPanel(info, scope, primary, canInstall, context, stateHolder)(this)
        }

        Panel(Modifier.weight(1f), padding = 32.dp) {
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Eyebrow("Settings")
                Caps("Update automatically", OffType.title)
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    OffChip(
                        "On",
                        selected = state.auto,
                        onClick = {
                            Updater.setAuto(true)
                            scope.launch { downloadIfAvailable(stateHolder) }
                        }
                    )
                    OffChip(
                        "Off",
                        selected = !state.auto,
                        onClick = { Updater.setAuto(false) }
                    )
                }
                Text(
                    if (state.auto) "New versions download in the background while you listen; then the TV asks to install them."
                    else "Offradio tells you when a new version is out, and downloads it when you choose Download update.",
                    color = OffMuted,
                    style = OffType.body
                )
                Text(
                    "Offradio checks for new versions when it opens and every few hours.",
                    color = OffMuted,
                    style = OffType.label
                )
            }
        }
    }

    // Runs again whenever the available version, the status or the install permission changes,
    // since any of these can change the left panel's content. The 150 ms delay gives the new
    // layout time to attach, and runCatching absorbs the exception requestFocus throws when the
    // requester is not attached.
    LaunchedEffect(state.available?.version, state.status, canInstall) {
        delay(150)
        runCatching { primary.requestFocus() }
    }
}

/**
 * Toast shown when a new version is ready to install, or available while
 * automatic updates are off. Each version and status pair shows once and
 * dismisses itself after 15 seconds.
 */
@Composable
fun UpdateToast(modifier: Modifier = Modifier) {
    val state by Updater.state.collectAsState()
    val info = state.available
    // With auto on and status Idle there is no toast. With auto off and Idle it says "is
    // available". Ready shows whatever the auto setting is.
    val show = info != null && (state.status == Updater.Status.Ready ||
        (!state.auto && state.status == Updater.Status.Idle))
    // Remembered before the return, so the keys dismissed stay dismissed while a check hides the toast.
    val dismissed = remember { mutableStateOf(emptySet<String>()) }
    if (!show) return
    // info!! holds because show required info to be non-null. The key pairs version with status,
    // so the same version moving from Idle to Ready, e.g. "2.1:Idle" then "2.1:Ready", shows
    // again.
    val key = "${info!!.version}:${state.status}"
    if (key in dismissed.value) return
    // If show turns false before 15 seconds pass, this effect leaves composition and is cancelled.
    // That key is then never marked dismissed, so it can show again with a fresh timer.
    LaunchedEffect(key) {
        delay(15_000)
        dismissed.value = dismissed.value + key
    }
    Row(
        modifier = modifier
            .width(460.dp)
            .background(Color.White, RoundedCornerShape(8.dp))
            .padding(horizontal = 18.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .background(OffRed, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                OffIcons.Download,
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier.size(22.dp)
            )
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Caps("New version", OffType.eyebrow)
            Text(
                "Offradio ${info.version} ${
                    if (state.status == Updater.Status.Ready) "is ready to install" else "is available"
                }",
                color = Color(0xFF111111),
                style = OffType.body.copy(fontFamily = null)
            )
            Text(
                "Open Update in the menu",
                color = Color(0xFF666666),
                style = OffType.label
            )
        }
    }
}
