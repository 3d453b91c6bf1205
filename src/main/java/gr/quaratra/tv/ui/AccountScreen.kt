/*
 * Renders a Session as an account panel: name, optional email, formatted premium expiry date when
 * it can be parsed, and a sign-out button that runs the logout call asynchronously.
 */
package gr.quaratra.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import gr.quaratra.tv.data.OffApi
import gr.quaratra.tv.data.Session
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

@Composable
fun AccountScreen(session: Session) {
    // This scope follows the composable's lifetime, so a logout coroutine still running is
    // cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()
    // When parseApiDate yields null, until stays null and the expiry row is hidden; otherwise it
    // reads as day.month.year.
    val until = OffApi.parseApiDate(session.premiumUntil)
        ?.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
    Panel(modifier = Modifier.fillMaxWidth(), padding = 28.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Eyebrow("Offradio Premium")
            // An empty name falls back to a generic label.
            Caps(session.name.ifEmpty { "Offradio listener" }, OffType.display)
            if (session.email.isNotEmpty()) {
                Text(session.email, color = OffMuted, style = OffType.heading)
            }
            if (until != null) {
                Caps("Premium until $until", OffType.heading, color = OffRed)
            }
            OffButton("Sign out", { scope.launch { OffApi.logout() } }, Modifier.padding(top = 16.dp))
        }
    }
}
