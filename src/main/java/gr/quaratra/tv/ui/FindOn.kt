/*
 * Turns a track's artist and title into a lookup link and shows it as a QR code in a TV dialog,
 * next to the title, artist, a service list and a Close button. findUrl percent-encodes both
 * fields through findUrlEnc before putting them into the query string. After the dialog composes,
 * a one-time effect waits briefly and then moves focus to Close.
 */
package gr.quaratra.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import java.net.URLEncoder

// "Find it on" QR modal: the code opens a page for the current track on the
// services listed in FindServices.

const val FindServices: String =
    "Spotify · Apple Music · TIDAL · Amazon Music · YouTube · SoundCloud · Bandcamp"

/**
 * URLEncoder form-encodes in UTF-8, so "Simon & Garfunkel" becomes "Simon+%26+Garfunkel". This
 * keeps an ampersand inside the value from starting a new query parameter.
 */
private fun findUrlEnc(s: String): String = URLEncoder.encode(s, "UTF-8")

fun findUrl(artist: String, title: String): String =
    "https://tv-session.station.example/find?artist=${findUrlEnc(artist)}&title=${findUrlEnc(title)}"

@Composable
fun FindDialog(artist: String, title: String, onDismiss: () -> Unit) {
    // With usePlatformDefaultWidth off, the panel's fixed 860 dp width applies instead of the
    // platform's default dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // remember keeps one requester across recompositions, so the effect below reaches the one
        // attached to Close.
        val focus = remember { FocusRequester() }
        Panel(
            Modifier.width(860.dp).ignoresOpeningRelease(),
            padding = 32.dp,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(28.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                QrCode(findUrl(artist, title), size = 220.dp)
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Eyebrow("Find it on")
                    Caps(title, OffType.title, maxLines = 2)
                    Caps(artist, OffType.heading, color = OffMuted, maxLines = 1)
                    Text(
                        text = "Scan with your phone camera to open it on " +
                            FindServices + ".",
                        color = OffMuted,
                        style = OffType.body,
                    )
                    // Close runs the same onDismiss callback as the dialog's own dismiss request.
                    OffButton("Close", onClick = onDismiss, Modifier.focusRequester(focus))
                }
            }
        }
        // Give the dialog a moment to attach before moving focus to Close.
        LaunchedEffect(Unit) {
            delay(100)
            // runCatching discards the exception requestFocus throws if the requester is not
            // attached yet, so focus stays where it was and nothing crashes.
            runCatching { focus.requestFocus() }
        }
    }
}
