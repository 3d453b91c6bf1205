/*
 * Stand-in for the TV device that hosts the app: it launches MainActivity under Robolectric on a
 * 1920x1080 television configuration, with the server stand-in of stubs/server reached through the
 * hosts file of build/tls.sh, and does the host's parts Robolectric lacks (binding PlaybackService,
 * letting the player's audio run, and the system pages the app opens: the package installer and
 * "install unknown apps"). It reads the remote from the terminal, one key a line (other text is
 * typed with the TV's keyboard), and after each prints the texts on screen and the one with focus. Started by stubs/tv/start (see the README).
 */
package gr.quaratra.tv

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TvStart {
    private val compose = createAndroidComposeRule<MainActivity>()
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
        println("Remote: up down left right ok hold-ok back play pause playpause stop, text to type, shot FILE, studio USER TEXT, allow, quit")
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
                // The TV's keyboard: the line is typed into the focused field, then its action key pressed.
                line.isNotEmpty() -> runCatching {
                    compose.onNode(isFocused() and hasSetTextAction()).apply { performTextInput(line); performImeAction() }
                }.onFailure { if (it is AssertionError) println("(no text field has focus)") }
            }
            run(700)
            systemPages()
            printScreen()
        }
    }

    private fun run(ms: Long) {
        val end = System.currentTimeMillis() + ms
        compose.settle(ms + 10_000) { System.currentTimeMillis() >= end }
    }

    private fun press(code: Int, hold: Boolean = false) {
        val down = SystemClock.uptimeMillis()
        val activity = compose.activity
        compose.runOnUiThread {
            activity.dispatchKeyEvent(KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0))
            if (hold) activity.dispatchKeyEvent(KeyEvent(down, down + 600, KeyEvent.ACTION_DOWN, code, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS))
            activity.dispatchKeyEvent(KeyEvent(down, down + 700, KeyEvent.ACTION_UP, code, 0))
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

    private fun shot(file: File) {
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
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
        runCatching { compose.onRoot().fetchSemanticsNode() }.getOrNull()?.let(::walk)
        println("Screen: " + texts.joinToString(" | "))
        println("Focus: ${focus ?: "(none)"}")
    }
}
