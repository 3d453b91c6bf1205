/*
 * Stand-in for the TV device that hosts the app: it launches MainActivity under Robolectric on a
 * 1920x1080 television configuration, with the server stand-in of stubs/server reached through the
 * hosts file of build/tls.sh, and does the host's parts Robolectric lacks (binding PlaybackService,
 * letting the player's audio run, and the system pages the app opens: the package installer and
 * "install unknown apps"). It reads the remote from the terminal, one key a line (other text is
 * typed with the TV's keyboard), hands each key to the window on top through its view root's input
 * pipeline, and after each prints the texts of every window and the one with focus. Its clocks, and
 * the audio output's, keep the wall clock's pace. Started by stubs/tv/start (see the README).
 */
package gr.quaratra.tv

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.media.AudioTrack
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.InputDeviceBuilder
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [RealTimeAudioTrack::class])
class TvStart {
    // The remote: a D-pad device, whose Up and Down leave a text field as on a TV.
    private val remote = InputDeviceBuilder.newBuilder().setName("Remote").setSources(InputDevice.SOURCE_DPAD).build()
    private val compose = tvCompose()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(TvHost()).around(compose)

    private val keys = mapOf(
        "up" to KeyEvent.KEYCODE_DPAD_UP, "down" to KeyEvent.KEYCODE_DPAD_DOWN, "left" to KeyEvent.KEYCODE_DPAD_LEFT,
        "right" to KeyEvent.KEYCODE_DPAD_RIGHT, "ok" to KeyEvent.KEYCODE_DPAD_CENTER, "back" to KeyEvent.KEYCODE_BACK,
        "play" to KeyEvent.KEYCODE_MEDIA_PLAY, "pause" to KeyEvent.KEYCODE_MEDIA_PAUSE,
        "playpause" to KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, "stop" to KeyEvent.KEYCODE_MEDIA_STOP,
    )

    @Test
    fun tv() {
        val input = System.`in`.bufferedReader()
        println("Remote: up down left right ok hold-ok back play pause playpause stop, text to type, clear, shot FILE, studio USER TEXT, allow, quit")
        run(500)
        printScreen()
        while (true) {
            // The TV keeps running (player, pollers) while it waits for the next key.
            while (!input.ready()) run(50)
            val line = input.readLine()?.trim() ?: break
            when {
                line == "quit" -> break
                line in keys -> press(keys.getValue(line))
                line == "hold-ok" -> press(KeyEvent.KEYCODE_DPAD_CENTER, hold = true)
                line.startsWith("shot ") -> shot(File(line.removePrefix("shot ").trim()))
                line.startsWith("studio ") -> line.split(' ', limit = 3).let { Servers.standIn.studioReply(it[1], it[2]) }
                line == "allow" -> allowInstalls()
                // The TV's keyboard: "clear" deletes the focused field's text; other lines are typed into it, then its action key pressed.
                line.isNotEmpty() -> runCatching {
                    compose.onNode(isFocused() and hasSetTextAction()).apply { if (line == "clear") performTextClearance() else { performTextInput(line); performImeAction() } }
                }.onFailure { if (it is AssertionError) println("(no text field has focus)") }
            }
            run(700)
            systemPages()
            printScreen()
        }
    }

    private var clock = System.currentTimeMillis()

    /** The TV runs for [ms]: the main looper's clock (the player's too) and Compose's move as the wall clock does. */
    private fun run(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            Thread.sleep(10)
            val now = System.currentTimeMillis()
            Snapshot.sendApplyNotifications()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock))
            compose.mainClock.advanceTimeBy(now - clock, ignoreFrameDuration = true)
            clock = now
        }
    }

    /** A key goes to the window on top (a dialog's when one is open) through its view root's input pipeline. */
    private fun press(code: Int, hold: Boolean = false) {
        val down = SystemClock.uptimeMillis()
        compose.runOnUiThread {
            val root = WindowManagerGlobal.getInstance().windowViews.last().viewRootImpl
            if (!root.view.hasWindowFocus()) root.windowFocusChanged(true)
            fun key(at: Long, action: Int, repeat: Int = 0, flags: Int = 0) =
                root.dispatchInputEvent(KeyEvent(down, at, action, code, repeat, 0, 0, 0, flags, InputDevice.SOURCE_DPAD).also { shadowOf(it).setDevice(remote) })
            key(down, KeyEvent.ACTION_DOWN)
            if (hold) key(down + 600, KeyEvent.ACTION_DOWN, 1, KeyEvent.FLAG_LONG_PRESS)
            key(down + 700, KeyEvent.ACTION_UP)
        }
    }

    /** The system pages the app opens: what was opened is printed. */
    private fun systemPages() {
        val app = compose.activity.application
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: return
            when (intent.action) {
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES ->
                    println("[TV] Settings opened: Install unknown apps for ${intent.data}. Type 'allow' to switch it on; it returns to the app.")
                Intent.ACTION_INSTALL_PACKAGE -> println("[TV] Package installer opened for ${intent.data}")
                else -> println("[TV] Opened: $intent")
            }
        }
    }

    private fun allowInstalls() {
        shadowOf(compose.activity.packageManager).setCanRequestPackageInstalls(true)
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        println("[TV] Install unknown apps: on")
    }

    /** Every window, a dialog over the activity's. */
    private fun shot(file: File) {
        val windows = WindowManagerGlobal.getInstance().windowViews
        val bitmap = Bitmap.createBitmap(windows[0].width, windows[0].height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread {
            val canvas = Canvas(bitmap)
            for (view in windows) {
                // As the TV does: what lies behind a dialog is dimmed, and each window stands where its gravity puts it.
                val params = view.layoutParams as WindowManager.LayoutParams
                if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
                val frame = Rect().also { Gravity.apply(params.gravity, view.width, view.height, Rect(0, 0, bitmap.width, bitmap.height), it) }
                canvas.save(); canvas.translate(frame.left.toFloat(), frame.top.toFloat()); view.draw(canvas); canvas.restore()
            }
        }
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[TV] Screen written to ${file.absolutePath}")
    }

    private fun printScreen() {
        val texts = mutableListOf<String>()
        var focus: String? = null
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.let { texts += it.joinToString(" ") }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[${it.text}]" }
            if (node.config.getOrNull(SemanticsProperties.Focused) == true) {
                focus = (node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
                    ?: node.config.getOrNull(SemanticsProperties.EditableText)?.let { "[${it.text}]" }) ?: "(unnamed)"
            }
            node.children.forEach(::walk)
        }
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach(::walk)
        println("Screen: " + texts.joinToString(" | "))
        println("Focus: ${focus ?: "(none)"}")
    }
}

/** The TV's audio output: it takes the samples at their rate, so the player's position follows the clock. */
@Implements(AudioTrack::class)
class RealTimeAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var written = 0L
    private var head = 0L
    private var at = 0L

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.uptimeMillis()
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING) head = minOf(written, head + (now - at) * track.sampleRate / 1000)
        at = now
        return head.toInt()
    }

    @Implementation
    override fun play() {
        at = SystemClock.uptimeMillis()
        super.play()
    }

    @Implementation
    override fun flush() {
        super.flush()
        written = 0; head = 0
    }

    @Implementation
    override fun native_write_native_bytes(buffer: ByteBuffer, position: Int, size: Int, format: Int, blocking: Boolean) = take(size)

    @Implementation
    override fun native_write_byte(data: ByteArray, offset: Int, size: Int, format: Int, blocking: Boolean) = take(size)

    /** Takes what fits in the buffer beside what has not been played yet. */
    private fun take(size: Int): Int {
        val frame = track.format.frameSizeInBytes
        val frames = minOf(size / frame.toLong(), track.bufferSizeInFrames - (written - getPlaybackHeadPosition()))
        written += frames
        return (frames * frame).toInt()
    }
}
