/*
 * Shared look for the TV screens: a fixed colour palette, one custom font family, screen-edge
 * insets, a vector logo built from path strings, and text helpers. offStyle gives the base
 * TextStyle, and greekCaps feeds both Caps and MarqueeText so displayed text is uppercased without
 * Greek accents. OffLogo draws OffLogoVector at the logo's own aspect ratio.
 */
package gr.quaratra.tv.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.MarqueeSpacing
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import gr.quaratra.tv.R
import java.text.Normalizer
import java.util.Locale

val OffInk = Color(0xFF0B0B0B)
val OffBlack = Color(0xFF000000)
val OffRed = Color(0xFFFF0020)
val OffRedDeep = Color(0xFF7A0010)
val OffPanel = Color(0xFF161616)
val OffPage = Color(0xFF222222)
val OffLine = Color(0xFF5B5B5B)
val OffMuted = Color(0xFFB4B4B4)

/**
 * The screen background is the near-black ink colour, not pure black.
 */
val OffBackground = OffInk
val GrandGothic = FontFamily(Font(R.font.grand_gothic))
/**
 * 48 dp by 27 dp keeps the insets at a 16:9 ratio.
 */
val SafeHorizontal = 48.dp
val SafeVertical = 27.dp

// The Off sign with its two counters, filled even-odd.
const val OFF_SIGN_PATH =
    "M16,26h70v34h-70zM24,43.5a10,9.8 0 1,0 20,0a10,9.8 0 1,0 -20,0zM29.6,43.5a4.4,4.9 0 1,0 8.8,0a4.4,4.9 0 1,0 -8.8,0zM46.5,34h15.5v5h-9.6v2.6h8.4v4.6h-8.4v6.8h-5.9zM63.5,34h15.5v5h-9.6v2.6h8.4v4.6h-8.4v6.8h-5.9z"

/**
 * The viewport is 86 by 60 units, the same as the default size in dp, so at default size one path
 * unit is one dp.
 */
val OffLogoVector: ImageVector = ImageVector.Builder(
    defaultWidth = 86.dp,
    defaultHeight = 60.dp,
    viewportWidth = 86f,
    viewportHeight = 60f,
).apply {
    // Antenna stroke and mast above the sign.
    addPath(
        pathData = addPathNodes("M1,11.5L32.5,1.8"),
        stroke = SolidColor(Color.White),
        strokeLineWidth = 2.6f,
        strokeLineCap = StrokeCap.Round,
    )
    // The mast runs from y=1 to y=27, one unit past the sign's top edge at y=26, so it joins the
    // sign.
    addPath(
        pathData = addPathNodes("M32,1h4v26h-4z"),
        fill = SolidColor(Color.White),
    )
    // With even-odd filling, subpaths nested inside the sign's rectangle alternate between filled
    // and empty, so the letters show as cut-outs.
    addPath(
        pathData = addPathNodes(OFF_SIGN_PATH),
        fill = SolidColor(Color.White),
        pathFillType = PathFillType.EvenOdd,
    )
}.build()

/**
 * Line height is 1.12 times the font size, e.g. 20.sp gives 22.4.sp.
 */
fun offStyle(
    size: TextUnit,
    color: Color = Color.White,
    letterSpacing: TextUnit = 0.sp,
) = TextStyle(
    color = color,
    fontSize = size,
    fontFamily = GrandGothic,
    letterSpacing = letterSpacing,
    lineHeight = size * 1.12f,
)

/**
 * Matches a combining acute (U+0301) only after a Greek-block character, optionally with a
 * combining diaeresis (U+0308) in between. The lookbehind means only the accent is removed.
 */
private val GreekTonos = Regex("(?<=[\\u0370-\\u03FF]\\u0308?)\\u0301")

/**
 * Uppercases, decomposes to NFD so the tonos becomes a separate mark, strips it, then recomposes.
 * "ά" becomes "Α", the diaeresis stays ("Ϊ"), and Latin "é" keeps its accent as "É".
 */
fun greekCaps(text: String): String = Normalizer.normalize(
    Normalizer.normalize(text.uppercase(Locale.ROOT), Normalizer.Form.NFD)
        .replace(GreekTonos, ""),
    Normalizer.Form.NFC,
)

@Composable
fun Caps(
    text: String,
    style: TextStyle,
    modifier: Modifier = Modifier,
    color: Color = style.color,
    maxLines: Int = 1,
) = Text(
    text = greekCaps(text),
    modifier = modifier,
    color = color,
    style = if (color == Color.Unspecified) style.copy(color = Color.Unspecified) else style,
    maxLines = maxLines,
    overflow = TextOverflow.Ellipsis,
)

@Composable
fun MarqueeText(
    text: String,
    style: TextStyle,
    modifier: Modifier = Modifier,
    color: Color = style.color,
    caps: Boolean = true,
) = Text(
    text = if (caps) greekCaps(text) else text,
    modifier = modifier.basicMarquee(
        iterations = Int.MAX_VALUE,
        repeatDelayMillis = 2500,
        initialDelayMillis = 2500,
        spacing = MarqueeSpacing(48.dp),
        velocity = 40.dp,
    ),
    color = color,
    style = if (color == Color.Unspecified) style.copy(color = Color.Unspecified) else style,
    maxLines = 1,
    softWrap = false,
)

@Composable
fun OffLogo(height: Dp, modifier: Modifier = Modifier) {
    // 1.4333333 is the 86/60 viewport ratio, so a 40 dp height gives about 57.3 dp of width.
    Image(imageVector = OffLogoVector, contentDescription = "Offradio", modifier = modifier.size(width = height * 1.4333333f, height = height))
}
