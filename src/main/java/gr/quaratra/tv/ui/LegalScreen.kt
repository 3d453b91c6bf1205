/*
 * Loads a legal document from the bundled Markdown assets in English or Greek and shows it as a
 * scrollable TV screen. The raw text goes through parseLegal, which returns a title plus an
 * ordered list of headings, bullets and paragraphs. LegalScreen re-reads and re-parses only when
 * the document or the language changes, and jumps back to the top on a language switch. D-pad up
 * and down are captured on the content column and turned into animated scrolling. The language
 * choice starts from the device locale and survives recreation through rememberSaveable.
 */
package gr.quaratra.tv.ui

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Lines are trimmed, blank lines are dropped, and each remaining line is classified by its prefix.
 * For example, "# Terms", "## Use", "- No copying", "Text" gives ("Terms", [Heading "Use", Bullet
 * "No copying", Paragraph "Text"]). A line like "#Note", with no space after the hash, becomes a
 * paragraph.
 */
private fun parseLegal(text: String): Pair<String, List<LegalBlock>> {
    val blocks = mutableListOf<LegalBlock>()
    var title = ""
    text.lines()
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .forEach { line ->
            when {
                line.startsWith("## ") -> blocks += LegalBlock.Heading(line.removePrefix("## "))
                // Title lines add no block. A later "# " line overwrites an earlier one, and the
                // title stays empty if there is none.
                line.startsWith("# ") -> title = line.removePrefix("# ")
                line.startsWith("- ") -> blocks += LegalBlock.Bullet(line.removePrefix("- "))
                else -> blocks += LegalBlock.Paragraph(line)
            }
        }
    return title to blocks
}

/**
 * Readable in-app legal documents, loaded from the Markdown files in assets/legal.
 */
@Composable
fun LegalScreen(doc: LegalDoc) {
    val context = LocalContext.current
    // Greek is preselected only when the default locale's language code is "el".
    var el by rememberSaveable { mutableStateOf(Locale.getDefault().language == "el") }
    // Keyed on both el and doc, so the asset read and parse run again only when one of them
    // changes. The path takes the form legal/<doc.file>.<lang>.md.
    val (title, blocks) = remember(el, doc) {
        val lang = if (el) "el" else "en"
        val raw = context.assets.open("legal/${doc.file}.$lang.md")
            .bufferedReader()
            .use { it.readText() }
        parseLegal(raw)
    }
    val scroll = rememberScrollState()
    val scope = rememberCoroutineScope()
    val focus = remember { FocusRequester() }
    // Any exception from requestFocus is swallowed, so a failed focus request does not crash the
    // screen.
    LaunchedEffect(doc) { runCatching { focus.requestFocus() } }
    // Also runs on first composition. After that it resets the scroll position whenever the
    // language toggles.
    LaunchedEffect(el) { scroll.scrollTo(0) }
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Eyebrow("Offradio for TV")
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Caps(title, OffType.title, Modifier.weight(1f))
            OffChip("English", !el, { el = false })
            OffChip("Ελληνικά", el, { el = true })
        }
        Panel(Modifier.fillMaxSize(), padding = 28.dp) {
            Column(
                Modifier
                    .fillMaxSize()
                    .focusRequester(focus)
                    .onPreviewKeyEvent { e ->
                        val native = e.nativeKeyEvent
                        // Only key-down is handled; key-up events pass through unconsumed.
                        if (native.action != AndroidKeyEvent.ACTION_DOWN) return@onPreviewKeyEvent false
                        val delta = when (native.keyCode) {
                            // At the top, UP is not consumed, so focus can move up to the language
                            // chips.
                            AndroidKeyEvent.KEYCODE_DPAD_UP ->
                                if (scroll.value > 0) -220f else return@onPreviewKeyEvent false

                            // At the bottom, DOWN is consumed without scrolling, which keeps focus
                            // inside the panel.
                            AndroidKeyEvent.KEYCODE_DPAD_DOWN ->
                                if (scroll.value < scroll.maxValue) 220f else return@onPreviewKeyEvent true

                            else -> return@onPreviewKeyEvent false
                        }
                        // Each press animates 220 px in the remembered scope. The scroll state
                        // clamps the result to the range 0 to maxValue.
                        scope.launch { scroll.animateScrollBy(delta) }
                        true
                    }
                    .focusable()
                    .verticalScroll(scroll),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Index 0 gets the muted label style only when the first block is a paragraph. If
                // the document opens with a heading, no paragraph gets that style.
                blocks.forEachIndexed { index, block ->
                    when (block) {
                        is LegalBlock.Heading -> Text(
                            block.text,
                            color = OffRed,
                            style = OffType.heading,
                            modifier = Modifier.padding(top = 10.dp)
                        )

                        is LegalBlock.Paragraph -> Text(
                            block.text,
                            color = if (index == 0) OffMuted else Color.White.copy(0.9f),
                            style = if (index == 0) OffType.label else OffType.body
                        )

                        is LegalBlock.Bullet -> Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            Text("•", color = OffRed, style = OffType.body)
                            Text(block.text, color = Color.White.copy(0.9f), style = OffType.body)
                        }
                    }
                }
            }
        }
    }
}
