/*
 * Composes the whole TV app: a menu of routes down the left side over the backdrop, a content area
 * picked from the current route and from overlay state, toasts in the bottom-right corner, and
 * resume and hand-off dialogs on top. All navigation state lives in remembered vars. `open` resets
 * every sub-screen whenever the route changes, and `BackHandler` peels overlays back in a fixed
 * priority. Update checks run for as long as the app is composed. Favourites loading, whisper and
 * membership polling, and hand-off hosting run only while a session exists, and signing out clears
 * the favourite and whisper stores. Every offcast plays through `onPlay`, which first asks through
 * `ResumeDialog` when `ResumeStore` has a saved position.
 */
package gr.quaratra.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import gr.quaratra.tv.OnDemand
import gr.quaratra.tv.RadioViewModel
import gr.quaratra.tv.data.FavoritesStore
import gr.quaratra.tv.data.Handoff
import gr.quaratra.tv.data.OffApi
import gr.quaratra.tv.data.ResumeStore
import gr.quaratra.tv.data.Updater
import gr.quaratra.tv.data.WhisperStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The update check repeats every 4 × 60 × 60,000 = 14,400,000 ms, which is four hours.
 */
private const val UPDATE_CHECK_MS = 4 * 60 * 60_000L
/**
 * Whisper replies are polled once a minute while signed in; the `newReply` toast comes from these
 * loads.
 */
private const val WHISPER_POLL_MS = 60_000L
/**
 * Membership is rechecked every 15 minutes, which is 900,000 ms.
 */
private const val MEMBERSHIP_CHECK_MS = 15 * 60_000L

/** The app: the menu of [Route]s on the [Backdrop], the screen of the route, and what runs behind them. */
@Composable
fun OffradioApp(radio: RadioViewModel) {
    val context = LocalContext.current
    val session by OffApi.session.collectAsState()
    val signedIn = session != null
    val update by Updater.state.collectAsState()
    val error by radio.error.collectAsState()
    val reply by WhisperStore.newReply.collectAsState()
    // The hand-off host sets its request from its network thread: it is read on the main thread.
    val handoff by Handoff.request.collectAsState(Dispatchers.Main)
    // Sub-screen state. A non-null `producerId` shows a producer's detail inside Producers.
    // `offcastsOf` filters Offcasts. `legal` and `signingIn` overlay any route. `resumeAsk` holds
    // the item and its saved position while the resume dialog is open.
    var route by remember { mutableStateOf(Route.Home) }
    var producerId by remember { mutableStateOf<Int?>(null) }
    var offcastsOf by remember { mutableStateOf<Int?>(null) }
    var legal by remember { mutableStateOf<LegalDoc?>(null) }
    var signingIn by remember { mutableStateOf(false) }
    var resumeAsk by remember { mutableStateOf<Pair<OnDemand, Long>?>(null) }

    // Clears every overlay and sub-screen, so a menu press always lands on a route's top screen.
    // Callers that want a detail set it after calling `open`, as the Home producer callback does
    // with `producerId`.
    fun open(next: Route) {
        route = next; producerId = null; legal = null; signingIn = false; offcastsOf = null
    }
    val onSignIn = { signingIn = true }
    // Every offcast starts here: a saved position asks first.
    val onPlay: (OnDemand) -> Unit = { item ->
        val at = ResumeStore.resumeAt(item.mediaUrl)
        if (at != null) resumeAsk = item to at else radio.playOnDemand(item)
    }

    // Keyed on `Unit`, so it starts once when the app enters composition: it checks at once, then
    // every four hours, until the app leaves composition.
    LaunchedEffect(Unit) {
        while (true) { Updater.check(); delay(UPDATE_CHECK_MS) }
    }
    // Keyed on `signedIn`, so the effect restarts on every sign-in or sign-out. The jobs launched
    // inside are cancelled with it, which stops polling on sign-out. When signed out, the stores
    // are emptied so that one account's favourites and whispers never show for the next.
    LaunchedEffect(signedIn) {
        if (!signedIn) {
            FavoritesStore.clear(); WhisperStore.clear()
            return@LaunchedEffect
        }
        launch { FavoritesStore.load() }
        launch { while (true) { WhisperStore.load(); delay(WHISPER_POLL_MS) } }
        launch { while (true) { OffApi.checkMembership(); delay(MEMBERSHIP_CHECK_MS) } }
        // `runCatching` keeps a failure of `Handoff.host` from propagating: an uncaught exception
        // in this child would cancel the effect's scope and the polling jobs beside it.
        launch { runCatching { Handoff.host(context) } }
    }
    // Enabled only while some overlay or sub-screen is open; otherwise back goes to the system.
    // Legal is closed first, then sign-in, then a filtered Offcasts. Because `open` cleared
    // `producerId`, leaving a filtered Offcasts returns to the Producers list, not to the detail.
    BackHandler(producerId != null || legal != null || signingIn || offcastsOf != null) {
        when {
            legal != null -> legal = null
            signingIn -> signingIn = false
            offcastsOf != null -> { route = Route.Producers; offcastsOf = null }
            else -> producerId = null
        }
    }

    Box(Modifier.fillMaxSize()) {
        Backdrop()
        Row(Modifier.fillMaxSize().padding(horizontal = SafeHorizontal, vertical = SafeVertical), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            Column(Modifier.width(210.dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OffLogo(40.dp, Modifier.padding(bottom = 12.dp))
                // The Update entry shows only when an update is available, or while it is the
                // current route, so it cannot vanish from under the focus.
                Route.entries.filter { it != Route.Update || update.available != null || route == Route.Update }.forEach { r ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        OffButton(r.label, { open(r) }, Modifier.width(180.dp), icon = r.icon, selected = r == route, compact = true)
                        // A lock badge marks premium routes while signed out.
                        if (r.premium && !signedIn) LockBadge()
                    }
                }
            }
            Box(Modifier.weight(1f).fillMaxHeight()) {
                // `session` is a delegated property and cannot be smart-cast, so the local `s`
                // lets the Account branch pass a non-null session.
                val s = session
                // Branch order matters. Overlays win over any route, Home is tested before the
                // premium lock so it is never locked, and the lock precedes every premium screen.
                when {
                    legal != null -> LegalScreen(legal!!)
                    signingIn -> SignInScreen(onSignedIn = { open(Route.Home) })
                    route == Route.Home -> HomeScreen(radio, ::open, { open(Route.Producers); producerId = it }, onPlay, onSignIn)
                    route.premium && !signedIn -> LockedScreen(route.label, lockedText(route), onSignIn)
                    route == Route.Playlist -> PlaylistScreen(radio)
                    route == Route.Offcasts -> OffcastsScreen(offcastsOf, onPlay)
                    route == Route.Favourites -> FavouritesScreen(onPlay)
                    route == Route.Whisper -> if (signedIn) WhisperScreen() else WhisperContactScreen(onSignIn)
                    // With a producer chosen, the detail's "view all" opens Offcasts filtered by
                    // that producer's code. Otherwise the list shows, and picking an entry sets
                    // `producerId`.
                    route == Route.Producers -> producerId?.let { id ->
                        ProducerDetailScreen(id, signedIn, onPlay) { code -> open(Route.Offcasts); offcastsOf = code }
                    } ?: ProducersScreen { producerId = it }
                    route == Route.Account -> if (s != null) AccountScreen(s) else SignInScreen(onSignedIn = { open(Route.Home) })
                    // About either overlays a legal document or jumps to the Update route.
                    route == Route.About -> AboutScreen({ legal = it }) { open(Route.Update) }
                    else -> UpdateScreen()
                }
            }
        }
        // The bottom-right corner stacks the player error in red, a new whisper reply and the
        // update toast.
        Column(Modifier.align(Alignment.BottomEnd).padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            error?.let { Text(it, color = OffRed, style = OffType.heading) }
            reply?.let { WhisperReplyToast(it) }
            UpdateToast()
        }
    }
    // The dialogs are drawn after the `Box`, so they sit above everything. Continue plays from the
    // saved position, start over plays from 0, and dismiss plays nothing.
    resumeAsk?.let { (item, at) ->
        ResumeDialog(
            item, at,
            onContinue = { resumeAsk = null; radio.playOnDemand(item, at) },
            onStartOver = { resumeAsk = null; radio.playOnDemand(item, 0) },
            onDismiss = { resumeAsk = null },
        )
    }
    // The hand-off dialog stays up for as long as a request is pending.
    handoff?.let { HandoffDialog(it) }
}

/**
 * Playlist and Offcasts have their own texts; any other premium route gets the favourites text.
 */
private fun lockedText(route: Route) = when (route) {
    Route.Playlist -> "Find a track you heard and save it to your favourites."
    Route.Offcasts -> "Catch up on past shows whenever you like."
    else -> "The songs and offcasts you've loved, on every screen."
}
