/*
 * Builds the premium sign-in screens for a TV app as Compose panels: a hero for signed-out users,
 * a hero for a paused session that offers to reconnect, a panel with store QR codes for people
 * without an account, and a full-screen lock for gated features. The heroes read `isActive` and
 * `onDemand` from `RadioViewModel` so a single button can toggle the live stream.
 * `ReconnectButton` holds its progress and error text in remembered state and hands both to the
 * suspend `reconnect`, which calls `OffApi.reconnect()`. Store-specific wording and QR codes
 * depend on which package installed the app.
 */
package gr.quaratra.tv.ui

import android.content.Context
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import androidx.compose.runtime.MutableState
import gr.quaratra.tv.RadioViewModel
import gr.quaratra.tv.data.OffApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Encoded as a QR code by `StoreQr` in `NoAccountPanel`, which shows it only when the app was not
 * installed from Google Play.
 */
const val APP_STORE_URL = "https://apps.apple.com/gr/app/offradio/idAPP_STORE_ID"

/**
 * Encoded as a QR code by `StoreQr` in `NoAccountPanel`, which shows it whatever installed the
 * app.
 */
const val GOOGLE_PLAY_URL = "https://play.google.com/store/apps/details?id=PLAY_STORE_APP_ID"

/**
 * Reports whether the Play Store installed this package, using `getInstallSourceInfo` on API 30
 * and above and the older deprecated call below that.
 */
fun Context.isFromGooglePlay(): Boolean {
    val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // `runCatching` turns any failure of the lookup into null, so the function then returns
        // false instead of throwing.
        runCatching { packageManager.getInstallSourceInfo(packageName).installingPackageName }.getOrNull()
    } else {
        @Suppress("DEPRECATION")
        packageManager.getInstallerPackageName(packageName)
    }
    // Compares the installer with the Play Store's package name; a null installer, such as for a
    // sideloaded build, or any other store gives false.
    return installer == "com.android.vending"
}

/**
 * Hero for signed-out users: the left column holds the pitch plus a live play/stop button and a
 * sign-in button, and the right column lists the premium features.
 */
@Composable
fun PremiumHero(
    radio: RadioViewModel,
    onSignIn: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val isActive by radio.isActive.collectAsState()
    val onDemand by radio.onDemand.collectAsState()
    val listenFocus = remember { FocusRequester() }
    // `requestFocus` throws if the requester is not yet attached to a node, so `runCatching` lets
    // the screen show without initial focus instead of crashing. The `Unit` key runs this once
    // each time the hero enters composition.
    LaunchedEffect(Unit) { runCatching { listenFocus.requestFocus() } }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(PremiumGradient)
            .padding(horizontal = 32.dp, vertical = 26.dp),
        horizontalArrangement = Arrangement.spacedBy(32.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier.weight(1.5f),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Eyebrow("Offradio Premium", color = Color.White)
            Column { // Two-line title, second line darker
                Caps("Your Offradio Premium.", OffType.display.copy(fontSize = 46.sp))
                Caps(
                    "On every screen.",
                    OffType.display.copy(fontSize = 46.sp),
                    color = Color.Black.copy(alpha = 0.75f),
                )
            }
            Text("Already have an active subscription on iOS or Android?", style = OffType.heading)
            Text(
                "Sign in to enjoy Now Playing, Playlist, Offcasts and Favourites on your TV, too.",
                color = Color.White.copy(alpha = 0.9f),
                style = OffType.body,
            )
            Row(
                modifier = Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Counts as playing only when the stream is active and nothing on-demand is
                // loaded. For example, with `isActive` true and an offcast in `onDemand`, the
                // button reads "Listen live" and calls `play()`.
                val playing = isActive && onDemand == null
                OffButton(
                    text = if (playing) "Stop" else "Listen live",
                    icon = if (playing) OffIcons.Stop else OffIcons.Play,
                    onClick = { if (playing) radio.stop() else radio.play() },
                    selected = true,
                    inverted = true,
                    modifier = Modifier.focusRequester(listenFocus),
                )
                OffButton("Sign in & unlock", onSignIn, inverted = true)
            }
        }
        // Right: feature list
        Column(
            modifier = Modifier.weight(1f).padding(start = 8.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            FeatureLine(OffIcons.Note, "Now Playing", "Discover the track playing right now.")
            FeatureLine(
                OffIcons.List,
                "Playlist",
                "Find a track you heard and save it to your favourites.",
            )
            FeatureLine(OffIcons.Disc, "Offcasts", "Catch up on past shows whenever you like.")
            FeatureLine(
                OffIcons.Heart,
                "Favourites",
                "The songs and offcasts you've loved, on every screen.",
            )
            Caps("One subscription. Mobile + web + TV.", OffType.eyebrow, color = Color.White.copy(alpha = 0.8f))
        }
    }
}

/**
 * Hero for a signed-in user whose session was dropped: reconnect, play/stop and switch-account
 * actions on the left, and the saved account name on the right. `FlowRow` needs the experimental
 * layout opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ReconnectHero(
    radio: RadioViewModel,
    name: String,
    onOtherAccount: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val isActive by radio.isActive.collectAsState()
    val onDemand by radio.onDemand.collectAsState()
    val reconnectFocus = remember { FocusRequester() }
    // Focus the reconnect action on arrival.
    LaunchedEffect(Unit) { runCatching { reconnectFocus.requestFocus() } }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(PremiumGradient)
            .padding(horizontal = 32.dp, vertical = 26.dp),
        horizontalArrangement = Arrangement.spacedBy(32.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier.weight(1.5f),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Eyebrow("Offradio Premium", color = Color.White)
            Column {
                Caps("Premium paused.", OffType.display.copy(fontSize = 46.sp))
                Caps(
                    "Reconnect to continue.",
                    OffType.display.copy(fontSize = 46.sp),
                    color = Color.Black.copy(alpha = 0.75f),
                )
            }
            Text(
                "This TV was signed out, because the internet connection changed or the account was used on another network.",
                color = Color.White.copy(alpha = 0.9f),
                style = OffType.body,
            )
            // `FlowRow` wraps the three buttons onto another line when the column is too narrow,
            // with the same 14dp gap in both directions.
            FlowRow(
                modifier = Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Passing `enabled = true` draws the button inverted and shows any error text in
                // white, so both stay readable on the gradient.
                ReconnectButton(modifier = Modifier.focusRequester(reconnectFocus), enabled = true)
                val playing = isActive && onDemand == null
                OffButton(
                    text = if (playing) "Stop" else "Listen live",
                    icon = if (playing) OffIcons.Stop else OffIcons.Play,
                    onClick = { if (playing) radio.stop() else radio.play() },
                    inverted = true,
                )
                OffButton("Another account", onOtherAccount, inverted = true)
            }
        }
        Column(
            modifier = Modifier.weight(1f).padding(start = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Eyebrow("Signed in as", color = Color.White.copy(alpha = 0.8f))
            // Long account names wrap to at most two lines.
            Caps(name, OffType.title, maxLines = 2)
            Text(
                "Your username and password are saved on this TV. Sign out in Account removes them.",
                color = Color.White.copy(alpha = 0.85f),
                style = OffType.label,
            )
        }
    }
}

/**
 * Reconnect action with its own progress flag and error line. The coroutine runs in the
 * composition's scope, so leaving the screen cancels an in-flight reconnect. Despite its name,
 * `enabled` only changes colours and never disables clicks.
 */
@Composable
fun ReconnectButton(
    modifier: Modifier = Modifier,
    enabled: Boolean = false,
) {
    val isRunning = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        OffButton(
            text = if (isRunning.value) "Reconnecting…" else "Reconnect",
            onClick = {
                if (!isRunning.value) {
                    scope.launch { reconnect(isRunning = isRunning, status = status) }
                }
            },
            selected = true,
            inverted = enabled,
            modifier = modifier,
        )
        // Status text only appears once there's something to show.
        if (status.value != null) {
            Text(
                status.value ?: "",
                color = if (enabled) Color.White else OffRed,
                style = OffType.label,
            )
        }
    }
}

/** Signs in again with the saved credentials; [status] tells the outcome. */
internal suspend fun reconnect(isRunning: MutableState<Boolean>, status: MutableState<String?>) {
    // Set before the network call so the label switches to "Reconnecting…" and the guard in
    // `ReconnectButton` blocks further taps.
    isRunning.value = true
    // On success the status becomes null, which clears an earlier error and hides the text; on
    // failure it becomes the exception message, or a fallback when the message is null.
    status.value = try {
        OffApi.reconnect()
        null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        e.message ?: "Couldn't reconnect. Try again."
    } finally {
        isRunning.value = false
    }
}

/**
 * Three-step onboarding for viewers without an account, with wording and QR codes adapted to
 * whether the install came from Google Play.
 */
@Composable
fun NoAccountPanel(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .background(PremiumGradient)
            .padding(horizontal = 26.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Caps("Don't have an account?", OffType.title)
        Text(
            "Start with the Offradio app. One subscription gives you access to Offradio Premium on mobile, web and TV.",
            color = Color.White.copy(alpha = 0.9f),
            style = OffType.body,
        )
        // `remember` caches the installer check so the package manager is not queried on every
        // recomposition. It has no key, so the check does not run again for a different context.
        val fromPlay = LocalContext.current.let { ctx -> remember { ctx.isFromGooglePlay() } }
        Step(
            "01",
            "Download the app",
            if (fromPlay)
                "Scan the code with your phone to find Offradio on Google Play."
            else
                "Scan a code with your phone to find Offradio on the App Store or Google Play.",
        )
        Step(
            "02",
            "Subscribe in the app",
            if (fromPlay)
                "Choose your plan and pay through Google Play."
            else
                "Choose your plan and pay through your app store.",
        )
        Step(
            "03",
            "Sign in here",
            "Use the same username and password to enjoy Premium on your TV, too.",
        )
        Row(modifier = Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(22.dp)) {
            // A Play install shows only the Google Play code; any other installer, or none, shows
            // both codes side by side.
            if (!fromPlay) {
                StoreQr(APP_STORE_URL, "App Store")
            }
            StoreQr(GOOGLE_PLAY_URL, "Google Play")
        }
        Caps("One subscription. Mobile + web + TV.", OffType.eyebrow, color = Color.White.copy(alpha = 0.8f))
    }
}

/**
 * One numbered onboarding row: the step label in a fixed 36dp column so the titles line up, then a
 * title and body stacked beside it.
 */
@Composable
private fun Step(number: String, title: String, body: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(
            number,
            modifier = Modifier.width(36.dp),
            style = OffType.title.copy(fontSize = 30.sp),
        )
        Column {
            Caps(title, OffType.heading)
            Text(body, style = OffType.label, color = Color.White.copy(alpha = 0.9f))
        }
    }
}

/**
 * A 78dp QR code of `url` with a caption centred under it.
 */
@Composable
private fun StoreQr(url: String, label: String) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        QrCode(url, 78.dp)
        Caps(label, OffType.label)
    }
}

/**
 * Full-screen gate for a premium feature: a lock, the feature name and a sign-in button on the
 * left half, and the no-account panel on the right half.
 */
@Composable
fun LockedScreen(feature: String, description: String, onSignIn: () -> Unit) {
    val unlockFocus = remember { FocusRequester() }
    // Focus the unlock action on arrival.
    LaunchedEffect(feature) { runCatching { unlockFocus.requestFocus() } }
    Row(
        Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // Both panels take weight 1f, so they split the row width equally.
        Panel(Modifier.weight(1f).fillMaxSize(), padding = 28.dp) {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Eyebrow("Offradio Premium")
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Icon(OffIcons.Lock, null, tint = OffRed, modifier = Modifier.height(34.dp).width(34.dp))
                    Caps(feature, OffType.display)
                }
                Text(description, color = Color.White.copy(alpha = 0.9f), style = OffType.heading)
                Text("Already Premium in the Offradio app? Sign in with the same account.", color = OffMuted, style = OffType.body)
                OffButton("Sign in & unlock", onSignIn, modifier = Modifier.padding(top = 8.dp).focusRequester(unlockFocus), selected = true)
            }
        }
        NoAccountPanel(Modifier.weight(1f).fillMaxSize())
    }
}

/**
 * Fixed 12dp spacer.
 */
@Composable
fun BottomSpace() { Box(Modifier.height(12.dp)) }
