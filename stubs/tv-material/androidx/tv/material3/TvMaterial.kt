/*
 * Stand-in for androidx.tv:tv-material (androidx.tv.material3), which no registry here serves.
 * It holds only the members this app calls, written from those calls on top of Compose foundation:
 * Text, Icon, the clickable TV Surface with its ClickableSurfaceDefaults, Border and
 * LocalContentColor. The Surface takes D-pad focus; OK calls onClick and OK held calls onLongClick;
 * its container and content colours, scale and border follow its state (resting, focused, pressed,
 * disabled), and the content colour reaches Text and Icon inside it through LocalContentColor.
 */
package androidx.tv.material3

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** The colour Text and Icon take when they are given none. */
val LocalContentColor = compositionLocalOf { Color.White }

/**
 * The style defaults to TextStyle.Default here, not to the theme's LocalTextStyle as in
 * tv-material, so text gets no theme typography unless a style is passed.
 */
@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    style: TextStyle = TextStyle.Default,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    textAlign: TextAlign? = null,
) {
    val ink = color.takeOrElse { style.color.takeOrElse { LocalContentColor.current } }
    BasicText(
        text, modifier,
        style.merge(TextStyle(color = ink, textAlign = textAlign ?: TextAlign.Unspecified)),
        overflow = overflow, softWrap = softWrap, maxLines = maxLines,
    )
}

@Composable
fun Icon(
    imageVector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) = Image(
    rememberVectorPainter(imageVector), contentDescription, modifier.size(24.dp),
    colorFilter = if (tint.isSpecified) ColorFilter.tint(tint) else null,
)

/** A border drawn around a surface, in [shape] or, without one, in the surface's own shape. */
class Border(val border: BorderStroke, val shape: Shape? = null) {
    companion object {
        val None = Border(BorderStroke(0.dp, Color.Transparent))
    }
}

class ClickableSurfaceShape internal constructor(val shape: Shape)

class ClickableSurfaceColors internal constructor(
    val containerColor: Color,
    val contentColor: Color,
    val focusedContainerColor: Color,
    val focusedContentColor: Color,
    val pressedContainerColor: Color,
    val pressedContentColor: Color,
    val disabledContainerColor: Color,
    val disabledContentColor: Color,
)

class ClickableSurfaceScale internal constructor(val scale: Float, val focusedScale: Float, val pressedScale: Float)

class ClickableSurfaceBorder internal constructor(val border: Border, val focusedBorder: Border, val pressedBorder: Border)

object ClickableSurfaceDefaults {
    /**
     * One shape serves every state in this stub; tv-material's version defaults to the theme's
     * medium shape and also takes focused, pressed and disabled shapes.
     */
    fun shape(shape: Shape = RoundedCornerShape(8.dp)) = ClickableSurfaceShape(shape)

    /**
     * These defaults are fixed colours, not taken from the MaterialTheme colour scheme as in
     * tv-material.
     */
    fun colors(
        containerColor: Color = Color.Transparent,
        contentColor: Color = Color.White,
        focusedContainerColor: Color = Color.White,
        focusedContentColor: Color = Color.Black,
        pressedContainerColor: Color = focusedContainerColor,
        pressedContentColor: Color = focusedContentColor,
        disabledContainerColor: Color = containerColor,
        disabledContentColor: Color = contentColor.copy(alpha = 0.4f),
    ) = ClickableSurfaceColors(
        containerColor, contentColor, focusedContainerColor, focusedContentColor,
        pressedContainerColor, pressedContentColor, disabledContainerColor, disabledContentColor,
    )

    fun scale(scale: Float = 1f, focusedScale: Float = 1.1f, pressedScale: Float = scale) =
        ClickableSurfaceScale(scale, focusedScale, pressedScale)

    fun border(border: Border = Border.None, focusedBorder: Border = border, pressedBorder: Border = focusedBorder) =
        ClickableSurfaceBorder(border, focusedBorder, pressedBorder)
}

private fun isOk(keyCode: Int) = keyCode == AndroidKeyEvent.KEYCODE_DPAD_CENTER ||
    keyCode == AndroidKeyEvent.KEYCODE_ENTER || keyCode == AndroidKeyEvent.KEYCODE_NUMPAD_ENTER

/** The clickable TV surface: focusable with the D-pad, OK clicks, OK held long-clicks. */
@Composable
fun Surface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
    enabled: Boolean = true,
    shape: ClickableSurfaceShape = ClickableSurfaceDefaults.shape(),
    colors: ClickableSurfaceColors = ClickableSurfaceDefaults.colors(),
    scale: ClickableSurfaceScale = ClickableSurfaceDefaults.scale(),
    border: ClickableSurfaceBorder = ClickableSurfaceDefaults.border(),
    content: @Composable BoxScope.() -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    var pressed by remember { mutableStateOf(false) }
    var longFired by remember { mutableStateOf(false) }
    val click by rememberUpdatedState(onClick)
    val longClick by rememberUpdatedState(onLongClick)
    val container = when {
        // A disabled surface cannot take focus here, because of focusable(enabled) below, so there
        // is no focused-disabled colour, scale or border. In tv-material a disabled surface stays
        // focusable and has those states.
        !enabled -> colors.disabledContainerColor
        pressed -> colors.pressedContainerColor
        focused -> colors.focusedContainerColor
        else -> colors.containerColor
    }
    val ink = when {
        !enabled -> colors.disabledContentColor
        pressed -> colors.pressedContentColor
        focused -> colors.focusedContentColor
        else -> colors.contentColor
    }
    val factor = when {
        pressed -> scale.pressedScale
        focused -> scale.focusedScale
        else -> scale.scale
    }
    val edge = when {
        pressed -> border.pressedBorder
        focused -> border.focusedBorder
        else -> border.border
    }
    Box(
        modifier
            .graphicsLayer { scaleX = factor; scaleY = factor }
            .onFocusChanged { focused = it.isFocused; if (!it.isFocused) pressed = false }
            .onPreviewKeyEvent { event ->
                val native = event.nativeKeyEvent
                if (!enabled || !isOk(native.keyCode)) return@onPreviewKeyEvent false
                when (event.type) {
                    KeyEventType.KeyDown -> {
                        if (native.repeatCount == 0) { pressed = true; longFired = false }
                        else if (onLongClick != null && !longFired) { longFired = true; onLongClick() }
                        true
                    }
                    KeyEventType.KeyUp -> {
                        // A release with no press seen here (e.g. the press that opened this
                        // screen) does nothing.
                        val click = pressed && !longFired
                        pressed = false; longFired = false
                        if (click) onClick()
                        true
                    }
                    else -> false
                }
            }
            .semantics(mergeDescendants = true) {
                role = Role.Button
                onClick { onClick(); true }
                if (onLongClick != null) onLongClick { onLongClick(); true }
                if (!enabled) disabled()
            }
            .pointerInput(enabled, onLongClick != null) {
                if (enabled) detectTapGestures(onLongPress = longClick?.let { { _ -> longClick?.invoke() } }, onTap = { click() })
            }
            .focusable(enabled)
            .then(if (edge.border.width > 0.dp) Modifier.border(edge.border, edge.shape ?: shape.shape) else Modifier)
            .background(container, shape.shape)
            .clip(shape.shape),
        propagateMinConstraints = true,
    ) {
        CompositionLocalProvider(LocalContentColor provides ink) {
            Box(content = content)
        }
    }
}
