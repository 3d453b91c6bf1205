/*
 * Provides the shared Compose for TV building blocks used across screens: a dimmed backdrop,
 * panels, section and row titles, focusable buttons, image cards, a QR code and a key-event
 * modifier. The buttons and cards wrap the TV Surface and set container, content, scale and border
 * values for each focus state. MediaCard draws a RemoteImage, which shows ImagePlaceholder both
 * while loading and on error. QrCode encodes its text once per distinct text through remember, and
 * sets each cell's side to the canvas width divided by the matrix width. ignoresOpeningRelease
 * keeps a remembered pressed flag that only a first, non-repeated KeyDown sets, and it blocks
 * every KeyUp until that happens.
 */
package gr.quaratra.tv.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import coil.compose.SubcomposeAsyncImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import gr.quaratra.tv.R

/**
 * Stops at 0, .55 and 1 run from bright red to near black, so the darkening is concentrated in the
 * second half of the gradient.
 */
val PremiumGradient = Brush.linearGradient(0f to Color(0xFFA80016), .55f to Color(0xFF5C000B), 1f to Color(0xFF1A0004))

/**
 * Fixed height used by compact OffButtons, so compact buttons line up regardless of their text or
 * icon size.
 */
val CompactHeight = 36.dp

/**
 * The scrim Box comes after the image, so it draws on top of it. It goes from 45% black at the top
 * to fully opaque OffInk at the bottom, so content at the lower edge sits on a solid colour. The
 * image is cropped and pinned to the top centre.
 */
@Composable
fun Backdrop() { Box(Modifier.fillMaxSize().background(OffPage)) { Image(painterResource(R.drawable.webtape), null, Modifier.fillMaxSize(), alignment = Alignment.TopCenter, contentScale = ContentScale.Crop); Box(Modifier.fillMaxSize().background(Brush.verticalGradient(0f to Color.Black.copy(.45f), .55f to OffInk.copy(.92f), 1f to OffInk))) } }

/**
 * The background is applied before the padding, so the tinted area includes the padding and the
 * content is inset inside it.
 */
@Composable fun Panel(modifier: Modifier = Modifier, padding: Dp = 20.dp, content: @Composable BoxScope.() -> Unit) = Box(modifier.background(OffPanel.copy(.95f)).padding(padding), content = content)

/**
 * The two weight(1f) rules split the leftover width equally, which keeps the title and badge
 * centred between them. A null count hides the badge, while a count of 0 still shows "0".
 */
@Composable fun SectionTitle(title: String, modifier: Modifier = Modifier, count: Int? = null) = Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) { Box(Modifier.weight(1f).height(1.dp).background(OffLine)); Caps(title, OffType.section); count?.let { CountBadge(it) }; Box(Modifier.weight(1f).height(1.dp).background(OffLine)) }

/**
 * A left-aligned heading, unlike SectionTitle. The badge and muted label appear only when they are
 * non-null.
 */
@Composable fun RowTitle(title: String, modifier: Modifier = Modifier, count: Int? = null, label: String? = null) = Row(modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) { Caps(title, OffType.heading); count?.let { CountBadge(it) }; label?.let { Text(it, color = OffMuted, style = OffType.label) } }

@Composable fun CountBadge(count: Int) = Box(Modifier.background(OffRed, RoundedCornerShape(2.dp)).padding(horizontal = 6.dp, vertical = 1.dp)) { Text(count.toString(), style = OffType.label) }

/**
 * The dot and the caps text share one colour, so a single argument recolours both.
 */
@Composable fun Eyebrow(text: String, modifier: Modifier = Modifier, color: Color = OffRed) = Row(modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) { Box(Modifier.size(6.dp).background(color, CircleShape)); Caps(text, OffType.eyebrow, color = color) }

@Composable fun OffButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, icon: ImageVector? = null, selected: Boolean = false, enabled: Boolean = true, inverted: Boolean = false, compact: Boolean = false) {
    // Resting container: white when selected and inverted, OffRed when only selected, otherwise
    // transparent so that only the border shows.
    val c = if (selected && inverted) Color.White else if (selected) OffRed else Color.Transparent
    // When compact, the height is fixed at CompactHeight. Otherwise the height follows the content
    // plus its 10dp vertical padding.
    val m = if (compact) modifier.height(CompactHeight) else modifier
    // When focused, inverted buttons turn black with white content and others turn white. On
    // white, a selected button's content is OffRed and an unselected one's is black. A disabled
    // button that is selected keeps a faint red fill so its selection stays visible.
    Surface(onClick, m, enabled = enabled, shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(4.dp)),
        colors = ClickableSurfaceDefaults.colors(containerColor = c, contentColor = if (selected && inverted) OffRed else Color.White, focusedContainerColor = if (inverted) Color.Black else Color.White, focusedContentColor = if (inverted) Color.White else if (selected) OffRed else Color.Black, pressedContainerColor = OffRed, disabledContainerColor = if (selected) OffRed.copy(.35f) else Color.Transparent, disabledContentColor = Color.White.copy(.4f)),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.06f),
        border = ClickableSurfaceDefaults.border(Border(BorderStroke(1.5.dp, if (selected && !inverted) OffRed else Color.White.copy(.85f))), Border(BorderStroke(1.5.dp, if (inverted) Color.Black else Color.White)))) {
        // In compact mode the row fills the fixed height, so CenterVertically centres the content
        // inside the 36dp. Padding and spacing shrink to match.
        Row(if (compact) Modifier.fillMaxHeight().padding(horizontal = 14.dp) else Modifier.padding(horizontal = 18.dp, vertical = 10.dp), Arrangement.spacedBy(if (compact) 6.dp else 8.dp), Alignment.CenterVertically) {
            icon?.let { Icon(it, null, Modifier.size(if (compact) 14.dp else 18.dp)) }
            // An empty text leaves an icon-only button. Color.Unspecified is passed instead of a
            // fixed colour.
            if (text.isNotEmpty()) Caps(text, if (compact) OffType.label.copy(fontSize = 15.sp) else OffType.body, color = Color.Unspecified)
        }
    }
}

/**
 * The colours are given by position: transparent container, content in the given colour, white
 * when focused. The focused content turns black only when the colour is white, so it stays visible
 * on the white fill. The icon is 48% of the button size, so the default 46dp gives about 22dp.
 */
@Composable fun RoundIconButton(icon: ImageVector, onClick: () -> Unit, modifier: Modifier = Modifier, color: Color = Color.White, contentDescription: String? = null, size: Dp = 46.dp) = Surface(onClick, modifier.size(size), shape = ClickableSurfaceDefaults.shape(CircleShape), colors = ClickableSurfaceDefaults.colors(Color.Transparent, color, Color.White, if (color == Color.White) Color.Black else color), scale = ClickableSurfaceDefaults.scale(focusedScale = 1.06f), border = ClickableSurfaceDefaults.border(Border(BorderStroke(1.5.dp, Color.White.copy(.6f)), shape = CircleShape), Border(BorderStroke(1.5.dp, Color.White), shape = CircleShape))) { Box(Modifier.fillMaxSize(), Alignment.Center) { Icon(icon, contentDescription, Modifier.size(size * .48f)) } }

/**
 * The bottom scrim is drawn only when an overlay is supplied, and it comes before the overlay so
 * overlay text sits on the darkened part. The heart is drawn last, so it stays above both. Focus
 * adds a 3dp OffRed border and a 1.08 scale.
 */
@Composable
fun MediaCard(imageUrl: String?, onClick: () -> Unit, width: Dp, height: Dp, modifier: Modifier = Modifier, shape: Shape = RoundedCornerShape(3.dp), favorite: Boolean = false, onLongClick: (() -> Unit)? = null, overlay: (@Composable BoxScope.() -> Unit)? = null) = Surface(onClick, modifier.size(width, height), onLongClick, shape = ClickableSurfaceDefaults.shape(shape), colors = ClickableSurfaceDefaults.colors(OffPage, focusedContainerColor = OffPage), scale = ClickableSurfaceDefaults.scale(focusedScale = 1.08f), border = ClickableSurfaceDefaults.border(focusedBorder = Border(BorderStroke(3.dp, OffRed), shape = shape))) { Box(Modifier.fillMaxSize()) { RemoteImage(imageUrl, Modifier.fillMaxSize(), RoundedCornerShape(0.dp)); overlay?.let { Box(Modifier.fillMaxSize().background(Brush.verticalGradient(.45f to Color.Transparent, 1f to Color.Black.copy(.92f)))); it() }; if (favorite) Icon(OffIcons.Heart, "Favourite", Modifier.align(Alignment.TopEnd).padding(8.dp).size(20.dp), tint = OffRed) } }

/**
 * The clip is applied before Coil's content, so a cropped image or the placeholder both take the
 * given shape. Loading and error show the same placeholder.
 */
@Composable fun RemoteImage(url: String?, modifier: Modifier = Modifier, shape: Shape = RoundedCornerShape(3.dp)) { SubcomposeAsyncImage(url, null, modifier.clip(shape), loading = { ImagePlaceholder() }, error = { ImagePlaceholder() }, contentScale = ContentScale.Crop) }
/**
 * The placeholder fills whatever bounds its caller gives it, so it takes on the card's or image's
 * size and clip.
 */
@Composable private fun ImagePlaceholder() = Box(Modifier.fillMaxSize().background(OffPage), Alignment.Center) { Text("OFF", color = OffRed.copy(.6f), style = OffType.heading) }
// Cells are drawn half a pixel larger so neighbouring modules leave no gaps.
@Composable fun QrCode(text: String, size: Dp, modifier: Modifier = Modifier) { val m = remember(text) { QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 1)) }; Canvas(modifier.size(size).background(Color.White)) { val s = this.size.width / m.width; for (y in 0 until m.height) for (x in 0 until m.width) if (m[x, y]) drawRect(Color.Black, Offset(x*s, y*s), Size(s+.5f, s+.5f)) } }
/**
 * Top alignment keeps the icon level with the title when the description wraps to several lines.
 */
@Composable fun FeatureLine(icon: ImageVector, title: String, text: String, modifier: Modifier = Modifier) = Row(modifier, horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) { Icon(icon, null, Modifier.size(30.dp), tint = Color.White); Column(verticalArrangement = Arrangement.spacedBy(2.dp)) { Caps(title, OffType.heading); Text(text, color = Color.White.copy(.85f), style = OffType.label) } }
/**
 * A square spacer, so the same call spaces items in both rows and columns.
 */
@Composable fun Gap(size: Dp) = Spacer(Modifier.size(size))

// Consumes a key release whose press was not seen here, e.g. the press that opened this screen.
@Composable fun Modifier.ignoresOpeningRelease(): Modifier { var pressed by remember { mutableStateOf(false) }; return onPreviewKeyEvent { event -> when (event.type) { KeyEventType.KeyDown -> { if (event.nativeKeyEvent.repeatCount == 0) pressed = true; false } KeyEventType.KeyUp -> !pressed else -> false } } }
