package gr.quaratra.tv.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import gr.quaratra.tv.data.ResumeStore
import gr.quaratra.tv.data.Show
import java.text.Normalizer

/** Characters trimmed from both ends of a cleaned-up subtitle. */
private const val EdgeSeparators = "-–—|:·,/"

/** Shared width for regular media cards and related squared calls-to-action. */
val CardSize: Dp = 150.dp

/**
 * Matches year-first dates such as 2024-3-12, or day/month with an optional year. The \b anchors
 * stop it from matching inside longer digit runs.
 */
private val DatePattern = Regex("""\b(\d{4}-\d{1,2}-\d{1,2}|\d{1,2}[./-]\d{1,2}([./-]\d{2,4})?)\b""")
private val EmptyBrackets = Regex("""[(\[]\s*[)\]]""")
/**
 * Matches only two or more separators in a row. A single separator is left as it is.
 */
private val RepeatedSeparators = Regex("""\s*[-–—|:·,]+(\s*[-–—|:·,]+)+\s*""")
private val Spaces = Regex("""\s+""")

/** A headline row followed by a horizontal lane of cards. */
@Composable
fun CardRow(
    title: String,
    modifier: Modifier = Modifier,
    count: Int? = null,
    subtitle: String? = null,
    state: LazyListState = rememberLazyListState(),
    content: LazyListScope.() -> Unit,
) {
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        RowTitle(title, count = count, label = subtitle)
        LazyRow(
            state = state,
            contentPadding = PaddingValues(horizontal = 6.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
        ) { content() }
    }
}

/** Square track card: time, artist and title over the cover; the time turns red when [highlight] is set. */
@Composable
fun TrackCard(
    image: String?,
    time: String,
    artist: String,
    title: String,
    selected: Boolean,
    onClick: () -> Unit,
    width: Dp = CardSize,
    onLongClick: (() -> Unit)? = null,
    highlight: Boolean = false,
) {
    // The highlight colour applies only to the time line. Artist and title keep their own colours.
    val text = if (highlight) OffRed else Color.White.copy(0.90f)
    MediaCard(image, onClick, width = width, height = width, favorite = selected, onLongClick = onLongClick) {
        Column(Modifier.align(Alignment.BottomStart).padding(10.dp)) {
            // An empty time adds no line, so the artist sits lower.
            if (time.isNotEmpty()) Text(time, style = OffType.label.copy(fontStyle = FontStyle.Italic), color = text)
            Caps(artist, style = OffType.body)
            Caps(title, style = OffType.label, color = Color.White.copy(0.85f))
        }
    }
}

/**
 * Offcast episode card: a red date pill and the saved-position badge at the top-start of the
 * cover, the producer and the cleaned-up episode title at the bottom.
 */
@Composable
fun OffcastCard(
    image: String?,
    date: String,
    producer: String,
    title: String,
    selected: Boolean,
    onClick: () -> Unit,
    width: Dp = CardSize,
    modifier: Modifier = Modifier,
    /** Off in contexts where the producer is already implied. */
    showProducer: Boolean = true,
    /** The episode id, when one is known. Its saved resume entry drives the progress bar. */
    resumeId: String? = null,
) {
    // The episode title still carries its own date, producer and separators; keep only the remainder.
    val subtitle = offcastSubtitle(title, producer)
    // Read the store only when an id is given.
    val resume = resumeId?.let { ResumeStore.entries.collectAsState().value[it] }
    MediaCard(image, onClick, width = width, height = width, modifier = modifier, favorite = selected) {
        // Top-start badges: the date pill and the saved-position marker.
        Column(
            Modifier.align(Alignment.TopStart).padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            if (date.isNotEmpty()) {
                Text(
                    date,
                    style = OffType.label,
                    color = Color.White,
                    modifier = Modifier
                        .background(OffRed, RoundedCornerShape(2.dp))
                        .padding(horizontal = 6.dp, vertical = 1.dp),
                )
            }
            // The date pill and the resume badge stack. When the date is empty, the badge moves to
            // the top.
            if (resume != null) ResumeBadge(resume)
        }
        // The remembered position, along the cover's bottom edge. Undrawn until there is one.
        if (resume != null) ResumeBar(resume)
        Column(Modifier.align(Alignment.BottomStart).padding(10.dp)) {
            // Without the producer, the subtitle is promoted to the body style and becomes the
            // headline. The producer is still shown when there is no subtitle.
            if (showProducer) {
                Caps(producer, style = OffType.body, maxLines = 2)
                if (subtitle != null) {
                    Text(
                        subtitle,
                        style = OffType.label,
                        color = Color.White.copy(0.85f),
                        maxLines = 2,
                    )
                }
            } else if (subtitle != null) {
                Caps(subtitle, style = OffType.body, maxLines = 2)
            }
        }
    }
}

/**
 * Removes the producer name (case- and diacritic-insensitively), dates and empty brackets from an
 * episode title, collapses runs of separators and trims edge punctuation. Returns null when no
 * letter or digit remains.
 */
fun offcastSubtitle(title: String, producer: String): String? {
    val stripped =
        if (producer.isBlank()) title
        else {
            // Both sides are folded so the producer matches regardless of case or accents; for
            // example "dj foo" matches "DJ Föo". The producer is trimmed so stray outer spaces
            // don't prevent a match.
            val needle = foldForMatch(producer.trim())
            // Folding keeps one char per char, so every index found in source is also a valid
            // index into title.
            val source = foldForMatch(title)
            buildString {
                var from = 0
                while (true) {
                    // The needle is never empty, because blank producers take the other branch. So
                    // from always moves forward and the loop ends.
                    val at = source.indexOf(needle, from)
                    if (at < 0) break
                    // Text is copied from the original title, so the kept parts keep their case
                    // and accents.
                    append(title, from, at)
                    from = at + needle.length
                }
                // Example: title "DJ Foo - 12/03/2024 - Jazz night" with producer "dj foo" leaves
                // " - 12/03/2024 - Jazz night".
                append(title, from, title.length)
            }
        }
    // The order matters. Dates go first, so that "(12/03)" becomes "( )" for EmptyBrackets, and
    // the separators on both sides of a removed date end up next to each other. Those runs then
    // collapse into one " – ". Spaces are squeezed last because the earlier steps leave gaps. The
    // example becomes " -   - Jazz night", then " – Jazz night", then "Jazz night". The result is
    // null when only punctuation is left, such as when the title is just the producer.
    return stripped
        .replace(DatePattern, " ")
        .replace(EmptyBrackets, " ")
        .replace(RepeatedSeparators, " – ")
        .trim { it.isWhitespace() || it in EdgeSeparators }
        .replace(Spaces, " ")
        .takeIf { subtitle -> subtitle.any(Char::isLetterOrDigit) }
}

/** Uppercases each character's NFD base letter; keeps the length, so indices map back to the original. */
private fun foldForMatch(text: String): String =
    text.map { Normalizer.normalize(it.toString(), Normalizer.Form.NFD)[0].uppercaseChar() }
        .joinToString("")

/** Squared call-to-action occupying one ordinary card's footprint. */
@Composable
fun ViewAllCard(
    onClick: () -> Unit,
    width: Dp = CardSize,
) {
    // Square at the given width, matching the square cards it sits beside in a lane.
    Surface(
        onClick = onClick,
        modifier = Modifier.size(width),
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(3.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Color.Black.copy(alpha = 0.6f),
            contentColor = Color.White,
            focusedContainerColor = Color.White,
            focusedContentColor = Color.Black,
        ),
        border = ClickableSurfaceDefaults.border(
            border = Border(BorderStroke(1.dp, Color.White.copy(alpha = 0.7f))),
            focusedBorder = Border(BorderStroke(3.dp, OffRed)),
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.08f),
    ) {
        Box(Modifier.fillMaxSize().padding(12.dp), contentAlignment = Alignment.Center) {
            // Unspecified lets the label follow the Surface's content colour, so it turns black
            // when focused.
            Caps("View all", OffType.body, color = Color.Unspecified)
        }
    }
}

/** Schedule entry chip: cover, time and show name; marked when on air. */
@Composable
fun ScheduleChip(
    show: Show,
    onAir: Boolean,
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        modifier = Modifier.width(230.dp),
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(3.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (onAir) Color(0xFF2A0A0E) else Color(0xFF1E1E1E),
            contentColor = Color.White,
            focusedContainerColor = Color.White,
            focusedContentColor = Color.Black,
        ),
        border = ClickableSurfaceDefaults.border(
            focusedBorder = Border(BorderStroke(3.dp, OffRed)),
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.06f),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The stripe is always laid out and is only transparent when not on air. This keeps
            // the content in the same place either way.
            Box(Modifier.size(4.dp, 72.dp).background(if (onAir) OffRed else Color.Transparent))
            Row(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                RemoteImage(
                    show.image,
                    Modifier.size(46.dp),
                    shape = CircleShape,
                )
                Column {
                    // `Unspecified` so the text follows the Surface's content colour, also when focused.
                    Caps("${show.timeStart} – ${show.timeEnd}", style = OffType.label, color = Color.Unspecified)
                    Caps(show.displayName, style = OffType.body, color = Color.Unspecified)
                    // This line uses an explicit colour, so it stays red even on the white focused
                    // container.
                    if (onAir) Caps("On air", style = OffType.label, color = OffRed)
                }
            }
        }
    }
}

/** Small muted lock marking premium content. */
@Composable
fun LockBadge(modifier: Modifier = Modifier) {
    Icon(
        OffIcons.Lock,
        contentDescription = "Premium",
        modifier = modifier.size(16.dp),
        tint = OffMuted,
    )
}

/** Selectable chip: filled red when selected. */
@Composable
fun OffChip(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(3.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (selected) OffRed else OffPanel,
            contentColor = Color.White,
            focusedContainerColor = Color.White,
            focusedContentColor = Color.Black,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.06f),
        border = ClickableSurfaceDefaults.border(
            border = Border(BorderStroke(1.dp, if (selected) OffRed else OffLine)),
            focusedBorder = Border(BorderStroke(2.dp, OffRed)),
        ),
    ) { Caps(label, style = OffType.body, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = Color.Unspecified) }
}
