/*
 * Hosts the Compose UI and sends remote media keys to the player; one RadioViewModel instance
 * backs both the screen and the key handling.
 */
package gr.quaratra.tv

import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import gr.quaratra.tv.ui.OffradioApp

class MainActivity : ComponentActivity() {

    /**
     * The viewModels() delegate scopes this to the activity, so player state survives
     * configuration changes such as rotation.
     */
    private val radio: RadioViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { OffradioApp(radio) }
    }

    // Remote media keys drive the player; everything else goes to the default handling.
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = when (keyCode) {
        // Returning true consumes the key so no default handling runs after it.
        KeyEvent.KEYCODE_MEDIA_PLAY -> { radio.resume(); true }
        KeyEvent.KEYCODE_MEDIA_PAUSE -> { radio.pause(); true }
        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> { radio.toggle(); true }
        KeyEvent.KEYCODE_MEDIA_STOP -> { radio.stop(); true }
        else -> super.onKeyDown(keyCode, event)
    }
}
