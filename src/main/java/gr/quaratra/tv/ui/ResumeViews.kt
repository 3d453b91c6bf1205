/*
 * Builds the TV Compose UI for resuming on-demand playback: a dialog that offers to continue or
 * start over, a corner badge and bottom progress bar for tiles, and two time-text helpers. The
 * dialog reads the total duration from ResumeStore.entries by the item's mediaUrl, so it
 * recomposes when the store changes. The badge and bar take a Resume value and switch text or hide
 * when the item is finished or its duration is not positive.
 */
package gr.quaratra.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.tv.material3.Text
import gr.quaratra.tv.OnDemand
import gr.quaratra.tv.data.Resume
import gr.quaratra.tv.data.ResumeStore
import kotlinx.coroutines.delay

/* ---------- Resume dialogs & UI ---------- */

@Composable
fun ResumeDialog(item: OnDemand, positionMs: Long, onContinue: () -> Unit, onStartOver: () -> Unit, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        val focus = remember { FocusRequester() }
        val entries by ResumeStore.entries.collectAsState()
        // A missing entry gives 0, which leaves out the "of total" part of the message below.
        val dur = entries[item.mediaUrl]?.durationMs ?: 0L
        Panel(Modifier.width(560.dp), padding = 32.dp) {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Eyebrow(item.subtitle)
                Caps("Continue listening?", OffType.title)
                val stopped = if (dur > 0)
                    "You stopped at ${formatTime(positionMs)} of ${formatTime(dur)}."
                else "You stopped at ${formatTime(positionMs)}."
                Text(stopped, color = OffMuted, style = OffType.body)
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    OffButton("Continue from ${formatTime(positionMs)}", onContinue, selected = true, modifier = Modifier.focusRequester(focus))
                    OffButton("Start over", onStartOver)
                }
            }
        }
        // Focus is requested after a short delay so the Continue button gets focus once the dialog
        // content is composed, and any failure of requestFocus is ignored.
        LaunchedEffect(Unit) { delay(100); runCatching { focus.requestFocus() } }
    }
}

/** Corner badge on on-demand tiles: "9′ left", "✓ Played" or "Continue". */
@Composable
fun ResumeBadge(resume: Resume) {
    val text = when {
        resume.finished -> "✓ Played"
        // Reached only for unfinished items with a known duration; anything else falls back to
        // "Continue".
        resume.durationMs > 0 -> "${minutesLeft(resume.leftMs)} left"
        else -> "Continue"
    }
    Caps(
        text, OffType.label,
        modifier = Modifier
            .background(Color.Black.copy(alpha = 0.75f), RoundedCornerShape(2.dp))
            .padding(horizontal = 6.dp, vertical = 1.dp),
        color = Color.White,
    )
}

/** Thin red progress bar at the tile's bottom edge — call inside a Box scope. */
@Composable
fun BoxScope.ResumeBar(resume: Resume) {
    // Draws nothing in the same cases where the badge shows "✓ Played" or "Continue".
    if (resume.finished || resume.durationMs <= 0) return
    Box(Modifier.align(Alignment.BottomStart).fillMaxWidth().height(4.dp).background(Color.White.copy(alpha = 0.25f))) {
        // The red fill spans resume.fraction of the track, and the translucent white track shows
        // the rest.
        Box(Modifier.fillMaxWidth(resume.fraction).height(4.dp).background(OffRed))
    }
}

fun minutesLeft(ms: Long): String {
    // Rounds up to whole minutes with a minimum of 1, so 61_000 ms gives (61_000 + 59_999) /
    // 60_000 = 2.
    val min = ((ms + 59_999) / 60_000).coerceAtLeast(1)
    // From an hour on the output shows hours and padded minutes, so 125 minutes gives "2h 05′".
    return if (min >= 60) "${min / 60}h %02d′".format(min % 60) else "$min′"
}

/** "m:ss", or "h:mm:ss" from an hour on. */
fun formatTime(ms: Long): String {
    // Negative input is clamped to 0 and sub-second parts are dropped, so 3_725_000 ms gives 3725
    // s and "1:02:05", while 65_000 ms gives "1:05".
    val s = ms.coerceAtLeast(0) / 1000
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}
