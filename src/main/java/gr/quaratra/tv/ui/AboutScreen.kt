/*
 * Shows an about screen as two panels side by side. The left panel shows app identity, version,
 * release date, device details, an update note and legal buttons. The right panel shows a QR code
 * for the website. Whether the app came from Google Play is checked once and decides both the
 * update wording and whether a manual update button appears. Legal and update actions go back to
 * the caller through the two callbacks.
 */
package gr.quaratra.tv.ui

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import gr.quaratra.tv.BuildConfig

private const val SITE_URL = "https://www.wavecast.example"

@Composable
fun AboutScreen(
    onLegal: (LegalDoc) -> Unit,
    onUpdates: () -> Unit = {},
) {
    val year = BuildConfig.BUILD_DATE.take(4)
    // The panel weights of 1.4 and 1 split the width so the info panel gets about 58% (1.4 / 2.4)
    // and the QR panel about 42%.
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(20.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // ── Info block (left) ──
        Panel(Modifier.weight(1.4f).fillMaxSize(), 28.dp) {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                OffLogo(height = 44.dp, modifier = Modifier.padding(bottom = 6.dp))
                Eyebrow("About")
                // Keeps the display style but sets the font size to 1.3 times the title size.
                Caps("Wavecast for TV", style = OffType.display.copy(fontSize = OffType.title.fontSize * 1.3f))
                InfoLine("Version", "${BuildConfig.VERSION_NAME} (build ${BuildConfig.VERSION_CODE})")
                // Reorders a dash-separated date: "YYYY-MM-DD" splits into three parts, is
                // reversed and is joined as "DD.MM.YYYY".
                InfoLine("Released", BuildConfig.BUILD_DATE.split("-").reversed().joinToString("."))
                // Only the first letter of the manufacturer is uppercased; the model and Android
                // release are shown as the system reports them.
                InfoLine(
                    "Device",
                    "${Build.MANUFACTURER.replaceFirstChar { it.uppercase() }} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}",
                )
                // Οι εγκαταστάσεις από το Play ενημερώνονται από το Play·
                // οι υπόλοιπες ενημερώνονται από την ίδια την εφαρμογή.
                val context = LocalContext.current
                // Wrapped in remember so the install-source check runs once while this screen
                // stays in the composition, not on every recomposition; the same flag drives the
                // text below and the button further down.
                val fromPlay = remember { context.isFromGooglePlay() }
                Text(
                    if (fromPlay) "Updates arrive automatically from Google Play."
                    else "Wavecast updates itself: when a new version is out, Update appears in the menu.",
                    style = OffType.body, color = OffMuted,
                    modifier = Modifier.padding(top = 6.dp),
                )
                Column(
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    modifier = Modifier.padding(top = 10.dp),
                ) {
                    Text("© $year Wavecast. All rights reserved.", style = OffType.body)
                    Text(
                        "Wavecast and the WAVE logo are trademarks of Wavecast. " +
                            "Track titles and artwork belong to their respective owners.",
                        style = OffType.label, color = OffMuted,
                    )
                }
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start,
                    modifier = Modifier.padding(top = 8.dp),
                ) {
                    // Χειροκίνητος έλεγχος μόνο όπου το Play ΔΕΝ αναλαμβάνει.
                    if (!fromPlay) {
                        // onUpdates defaults to an empty lambda, so this button does nothing
                        // unless the caller passes a handler.
                        OffButton("Check for updates", onUpdates, icon = OffIcons.Download, compact = true)
                    }
                    // Both legal buttons pass only a LegalDoc value; opening the document is left
                    // to the caller's onLegal.
                    OffButton("Privacy policy", onClick = { onLegal(LegalDoc.Privacy) }, compact = true)
                    OffButton("Terms of use", onClick = { onLegal(LegalDoc.Terms) }, compact = true)
                }
            }
        }

        // ── QR block (right) ──
        Panel(Modifier.weight(1f).fillMaxSize(), 28.dp) {
            Column(
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Eyebrow("Learn more")
                // The QR code encodes the same SITE_URL that is printed under it, so what is
                // scanned matches the text shown.
                QrCode(SITE_URL, 150.dp)
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text("Scan to visit our website", style = OffType.body, color = OffMuted)
                    Text(SITE_URL, style = OffType.heading)
                }
            }
        }
    }
}

/**
 * Draws one label-value row of the info panel.
 */
@Composable
private fun InfoLine(label: String, value: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The fixed 110dp label width lines up the values of all InfoLine rows in one column,
        // whatever the label length.
        Caps(label, style = OffType.eyebrow, modifier = Modifier.width(110.dp))
        Text(value, style = OffType.heading)
    }
}
