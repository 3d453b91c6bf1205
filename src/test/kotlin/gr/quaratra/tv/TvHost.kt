package gr.quaratra.tv

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.AndroidComposeUiTestEnvironment
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.TestMonotonicFrameClock
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.Player
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import coil.Coil
import gr.quaratra.standin.SeedMembership
import gr.quaratra.standin.StandIn
import gr.quaratra.tv.data.Cue
import gr.quaratra.tv.data.FavoritesStore
import gr.quaratra.tv.data.OffApi
import gr.quaratra.tv.data.Updater
import gr.quaratra.tv.data.WhisperStore
import kotlinx.coroutines.flow.MutableStateFlow
import gr.quaratra.tv.playback.PlaybackService
import gr.quaratra.tv.ui.Route
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The server stand-in, made once for the test run. Each Robolectric sandbox (one a graphics mode) has
 * its own: the one in use holds the ports.
 */
object Servers {
    private val server by lazy { StandIn() }
    private val release = Runnable { server.stop() }
    val standIn: StandIn
        get() {
            val global = System.getProperties()
            if (global["standin.release"] !== release) {
                (global["standin.release"] as Runnable?)?.run()
                server.start()
                global["standin.release"] = release
            }
            return server
        }

    /** The PlaybackService the host bound for the running test. */
    var playback: PlaybackService? = null

    val player: Player get() = playback!!.sessions.first().player

    /** Sets [username]'s account paid: test code alone does this, the stand-in never does. */
    fun paid(username: String) {
        val memberships = standIn.accounts.getValue(username).memberships
        if (memberships.none { it.product == "test-paid" }) memberships += SeedMembership(
            "test-paid", "android", "${LocalDate.now().minusMonths(1)} 00:00:00", "${LocalDate.now().plusYears(1)} 00:00:00",
        )
    }

    fun unpaid(username: String) = standIn.accounts.getValue(username).memberships.removeAll { it.product == "test-paid" }

    fun password(username: String) = standIn.accounts.getValue(username).seed.password
}

/**
 * What the TV does for the app before it starts: the stand-in servers up, PlaybackService bound for
 * the MediaController (Robolectric doesn't start a service on bindService), and, for a Premium test,
 * [premium]'s account set paid and signed in.
 */
class TvHost(private val premium: String? = null) : ExternalResource() {
    private lateinit var service: ServiceController<PlaybackService>

    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        Servers.standIn
        FavoritesStore.clear(); WhisperStore.clear(); Coil.reset()
        // A TV starts the app in a new process: the updater starts with nothing found, and no offcast is loaded.
        fresh(Updater::class.java, "_state", Updater.State())
        fresh(RadioViewModel::class.java, "loadedOffcast", null)
        fresh(RadioViewModel::class.java, "loadedCues", emptyList<Cue>())
        service = Robolectric.buildService(PlaybackService::class.java).create()
        Servers.playback = service.get()
        val binder = service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), binder)
        premium?.let { user ->
            Servers.paid(user)
            runBlocking { OffApi.login(user, Servers.password(user)) }
        }
    }

    override fun after() {
        runCatching { service.destroy() }
    }

    /** Sets the app's process-wide flow [name] of [owner] to [value]. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> fresh(owner: Class<*>, name: String, value: T) {
        (owner.field(name).get(null) as MutableStateFlow<T>).value = value
    }
}

/** A private field of the app or of a library, as the host reaches it. */
private fun Class<*>.field(name: String) = getDeclaredField(name).apply { isAccessible = true }

/**
 * The app's compose rule, its coroutines resumed on the main thread as the TV's UI dispatcher does.
 * Compose's test dispatcher resumes them on whichever thread resumed them, so after
 * `withContext(Dispatchers.IO)` the app went on writing its state on an IO thread while the main
 * thread measured it; here they go through the main looper, as on the TV.
 */
@OptIn(ExperimentalTestApi::class)
fun tvCompose() = createAndroidComposeRule<MainActivity>().also { rule ->
    val environment = AndroidComposeTestRule::class.java.field("environment").get(rule)
    val frames = AndroidComposeUiTestEnvironment::class.java.field("frameClock").get(environment) as TestMonotonicFrameClock
    val interceptor = frames.continuationInterceptor
    interceptor.javaClass.field("parentDispatcher").set(interceptor, Dispatchers.Main)
}

/** Lets the main looper, and the fake clock the player's threads run on, move on until [done]. */
fun AndroidComposeTestRule<*, *>.settle(timeoutMs: Long = 20_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) {
            "condition not met in $timeoutMs ms on\n" + runCatching { onRoot(useUnmergedTree = true).printToString() }.getOrDefault("")
        }
        // What other threads wrote reaches Compose's observers, as the UI thread's dispatcher does on a TV.
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        mainClock.advanceTimeByFrame()
        Thread.sleep(10)
    }
}

val AndroidComposeTestRule<*, MainActivity>.radio: RadioViewModel
    get() = ViewModelProvider(activity)[RadioViewModel::class.java]

/** Waits until the app's player controller has connected: until then the app leaves the player's controls without effect. */
fun AndroidComposeTestRule<*, MainActivity>.playerConnected() = settle { RadioViewModel::class.java.field("controller").get(radio) != null }

fun AndroidComposeTestRule<*, *>.has(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

/** Waits until [text] is on screen. */
fun AndroidComposeTestRule<*, *>.shown(text: String, substring: Boolean = false) = settle { has(text, substring) }

/** Opens a menu entry: the menu comes first on screen. */
fun AndroidComposeTestRule<*, *>.menu(label: String) = onAllNodesWithText(label.uppercase()).onFirst().performClick()

/**
 * Presses [codes] on the remote one after another once the app is idle, each through the window's view root as the
 * TV's input (and the TV stand-in) delivers it: a key that nothing takes moves the focus as Android does, and gives
 * it back to the screen when nothing holds it, as after a focused card is replaced.
 */
fun AndroidComposeTestRule<*, MainActivity>.remote(vararg codes: Int) = codes.forEach { code ->
    waitForIdle()
    val root = activity.window.decorView.viewRootImpl
    root.dispatchInputEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
    root.dispatchInputEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    waitForIdle()
}

/** The text of what has the focus. */
val AndroidComposeTestRule<*, *>.focused: String?
    get() = onAllNodes(isFocused()).fetchSemanticsNodes().firstOrNull()?.config?.getOrNull(SemanticsProperties.Text)?.joinToString(" ")

/** Moves the focus with Up and Down to [label], as a person does: [order] lists the labels from top to bottom. */
fun AndroidComposeTestRule<*, MainActivity>.upDownTo(label: String, order: List<String>) {
    repeat(order.size) {
        if (focused != label) remote(if (order.indexOf(focused) > order.indexOf(label)) KeyEvent.KEYCODE_DPAD_UP else KeyEvent.KEYCODE_DPAD_DOWN)
    }
    assertEquals(label, focused)
}

/**
 * Goes to a menu entry with the remote: Left into the menu, then Up or Down to [label]. Left may first
 * land on the first card of a row below, as the screen's layout puts it nearer; a person presses Left again.
 */
fun AndroidComposeTestRule<*, MainActivity>.toMenu(label: String) {
    val menu = Route.entries.map { it.label.uppercase() }
    repeat(menu.size) { if (focused !in menu) remote(KeyEvent.KEYCODE_DPAD_LEFT) }
    upDownTo(label, menu)
}
