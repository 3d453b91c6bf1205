/*
 * Renders the updates panel as a Compose column, either confirming the app is current or offering
 * the version passed in as `available`. Each recomposition reads `state.value`, so the status
 * text, progress bar and error line follow the updater's current state. Buttons start
 * `Updater.check` or `Updater.download` in `launchScope`, or call `Updater.install` or
 * `Updater.allowInstalls` with `context`. Whichever single button a branch shows is given
 * `firstFocus`; during a download no button is shown, so nothing is attached to it then.
 */
package gr.quaratra.tv.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import gr.quaratra.tv.data.Updater
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Updates panel content.
class UpdateScreenPanel(
    private val available: Updater.Version?,
    private val launchScope: CoroutineScope,
    private val firstFocus: FocusRequester,
    private val canInstall: Boolean,
    private val context: Context,
    private val state: State<Updater.State>
) {
    @Composable
    operator fun invoke(boxScope: BoxScope){
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Eyebrow("Updates")
            // In the else branch below, `version` is non-null, so its fields can be read directly.
            val version = available
            if (version == null) {
                Caps("You're up to date.", OffType.title)
                // Reading `state.value` here subscribes this composable to the state, so the
                // current version and button label update when the updater state changes.
                Text("Offradio ${state.value.current} is the latest version.", color = OffMuted, style = OffType.body)
                OffButton(
                    text = if (state.value.status == Updater.Status.Checking) "Checking…" else "Check for updates",
                    onClick = { launchScope.launch { Updater.check() } },
                    modifier = Modifier.focusRequester(firstFocus))
            } else {
                Caps("Offradio ${version.version} is here.", OffType.title)
                // The date is split on "-", the parts are reversed and then joined with "."; a
                // value shaped a-b-c is shown as c.b.a.
                Text("You have ${state.value.current}. Released " +
                        version.date.split("-").reversed().joinToString(".") + ".",
                    color = OffMuted, style = OffType.body)
                // The heading is shown only when there is at least one note, so an empty list
                // shows no "What's new" section.
                if (version.notes.isNotEmpty()) {
                    Caps("What's new", OffType.heading)
                    version.notes.forEach { Text("• $it", style = OffType.body) }
                }
                when (state.value.status) {
                    Updater.Status.Downloading -> {
                        // Progress is treated as a fraction, and `toInt` truncates: 0.37 shows
                        // 37%, and 0.999 shows 99%, not 100%.
                        Text("Downloading… ${(state.value.progress * 100).toInt()}%",
                            style = OffType.heading)
                        // The outer box is a fixed 420dp track; the inner box fills the fraction
                        // of its width given by `progress`, so 0.5 fills 210dp.
                        Box(modifier = Modifier.width(420.dp).height(6.dp)
                            .background(Color.White.copy(alpha = 0.2f))) {
                            Box(modifier = Modifier.fillMaxWidth(state.value.progress).fillMaxHeight()
                                .background(OffRed))
                        }
                        Text("Keep listening: it downloads in the background.",
                            color = OffMuted, style = OffType.label)
                    }
                    // `canInstall` decides whether the ready state offers the install itself or
                    // first sends the user to grant install permission.
                    Updater.Status.Ready -> if (canInstall) {
                        Text("Ready to install. The TV asks to update Offradio; you stay signed in.",
                            style = OffType.heading)
                        OffButton(
                            text = "Install update",
                            onClick = { Updater.install(context) },
                            modifier = Modifier.focusRequester(firstFocus),
                            icon = OffIcons.Download,
                            selected = true)
                    } else {
                        Text("Allow Offradio to install its updates once: switch Offradio on in the screen that opens, then press Back.",
                            style = OffType.heading)
                        OffButton(
                            text = "Allow updates",
                            onClick = { Updater.allowInstalls(context) },
                            modifier = Modifier.focusRequester(firstFocus),
                            selected = true)
                    }
                    else -> OffButton(
                        text = "Download update",
                        onClick = { launchScope.launch { Updater.download() } },
                        modifier = Modifier.focusRequester(firstFocus),
                        icon = OffIcons.Download,
                        selected = true)
                }
            }
            // A non-null error is shown below whichever branch rendered, whether or not an update
            // is available.
            state.value.error?.let { Text(it, color = OffRed, style = OffType.body) }
        }
    }
}
