/*
 * Turns D-pad key-down events into animated 160-pixel scrolls of the shared ScrollState, launched
 * on the given scope so the key callback returns at once; other keys, key-up events and presses at
 * an edge return false so normal focus handling can take them.
 */
package gr.quaratra.tv.ui

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.ui.input.key.KeyEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Scrolls the producer bio with D-pad up/down while there is room left to scroll.
internal class ProducerBioKeyHandler(
    private val bioScroll: ScrollState,
    private val scope: CoroutineScope,
) {
    operator fun invoke(keyEvent: KeyEvent): Boolean {
        val native = keyEvent.nativeKeyEvent
        if (native.action != AndroidKeyEvent.ACTION_DOWN) return false
        val step = when (native.keyCode) {
            AndroidKeyEvent.KEYCODE_DPAD_DOWN -> {
                // At the bottom value equals maxValue, so the press passes through.
                if (bioScroll.value >= bioScroll.maxValue) return false
                160f
            }
            AndroidKeyEvent.KEYCODE_DPAD_UP -> {
                if (bioScroll.value <= 0) return false
                -160f
            }
            else -> return false
        }
        scope.launch {
            bioScroll.animateScrollBy(step)
        }
        return true
    }
}
