/*
 * Builds a fixed set of white vector icons once, as properties of a singleton object, each from
 * SVG-style path data. Two private builders do the work: filled paints the enclosed area white,
 * while stroked draws only the outline at a given line width with round caps and joins. Both draw
 * at a 24dp default size over a square viewport whose side is grid. Path strings are often built
 * by joining literal commands with circle(), which emits a closed circle as two half arcs, so one
 * path can hold several separate subpaths.
 */
package gr.quaratra.tv.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * Hand-built white vector glyphs, each created from
 * {@code addPathNodes} path data at a 24dp default size.
 */
object OffIcons {

    /**
     * Path coordinates and the stroke width are both in viewport units, while the drawn size stays
     * 24dp. With grid 48, the point 24,24 is the centre, and a width of 2.2 shows as about 1.1dp
     * at the default size.
     */
    private fun stroked(d: String, width: Float, grid: Float = 24f): ImageVector =
        ImageVector.Builder(
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = grid,
            viewportHeight = grid,
        )
            .addPath(
                pathData = addPathNodes(d),
                stroke = SolidColor(Color.White),
                strokeLineWidth = width,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
            .build()

    /**
     * Uses the same sizing as stroked, but sets no stroke, so only the area the path encloses is
     * painted.
     */
    private fun filled(d: String, grid: Float = 24f): ImageVector =
        ImageVector.Builder(
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = grid,
            viewportHeight = grid,
        )
            .addPath(pathData = addPathNodes(d), fill = SolidColor(Color.White))
            .build()

    // A circle as two arc commands.
    private fun circle(cx: Float, cy: Float, r: Float): String =
        "M${cx - r},${cy}a$r,$r 0 1,0 ${2 * r},0a$r,$r 0 1,0 ${-2 * r},0"

    // ── Filled glyphs ────────────────────────────────────────────────────────

    val Play: ImageVector = filled("M7 4.5v15l13-7.5z")

    /**
     * Draws two separate 4.5-unit-wide rectangles as two subpaths in one path.
     */
    val Pause: ImageVector = filled("M6 4h4.5v16H6zM13.5 4H18v16h-4.5z")

    /**
     * Draws a 2.5-unit bar from x 5 to 7.5, then a triangle whose tip points left to x 8.5.
     */
    val Restart: ImageVector = filled("M5 5h2.5v14H5zM19 5v14L8.5 12z")

    val Stop: ImageVector = filled("M6 6h12v12H6z")

    val Heart: ImageVector = filled(
        "M12 21.35l-1.45-1.32C5.4 15.36 2 12.28 2 8.5 2 5.42 4.42 3 7.5 3c1.74 0 3.41.81 4.5 2.09" +
            "C13.09 3.81 14.76 3 16.5 3 19.58 3 22 5.42 22 8.5c0 3.78-3.4 6.86-8.55 11.54L12 21.35z",
    )

    // ── Stroked glyphs ───────────────────────────────────────────────────────

    val HeartOutline: ImageVector = stroked(
        "M12 20.3l-1.2-1.1C6 14.8 3 12 3 8.6 3 6 5 4 7.6 4c1.6 0 3.1.8 4.4 2.2C13.3 4.8 14.8 4 16.4 4 " +
            "19 4 21 6 21 8.6c0 3.4-3 6.2-7.8 10.6L12 20.3z",
        width = 1.8f,
    )

    /**
     * Starts an arc at the left edge and ends with a short corner stroke at the top left.
     */
    val Back15: ImageVector = stroked("M4 12a8 8 0 1 0 2.6-5.9M4 4v4.5h4.5", width = 1.6f)

    /**
     * Mirrors Back15 across x 12, turning 4 into 20, with the arc's sweep flag flipped.
     */
    val Forward30: ImageVector = stroked("M20 12a8 8 0 1 1-2.6-5.9M20 4v4.5h-4.5", width = 1.6f)

    val Mic: ImageVector = stroked("M9 6a3 3 0 0 1 6 0v5a3 3 0 0 1-6 0zM5 11a7 7 0 0 0 14 0M12 18v3", width = 1.6f)

    /**
     * Draws a rectangle with corners rounded by radius-2 arcs, then two circles and a line from
     * circle().
     */
    val Cassette: ImageVector = stroked(
        "M4.5 6h15a2 2 0 0 1 2 2v8a2 2 0 0 1-2 2h-15a2 2 0 0 1-2-2V8a2 2 0 0 1 2-2z" +
            circle(8.5f, 12f, 1.8f) + circle(15.5f, 12f, 1.8f) + "M8.5 15.5h7",
        width = 1.6f,
    )

    val Lock: ImageVector = stroked("M6 11h12v9H6zM8.5 11V8a3.5 3.5 0 0 1 7 0v3", width = 1.8f)

    val Home: ImageVector = stroked("M4 11l8-7 8 7M6.5 9.5V20h11V9.5", width = 1.8f)

    val User: ImageVector = stroked(
        circle(12f, 8f, 4f) + "M4.5 21a7.5 7.5 0 0 1 15 0",
        width = 1.8f,
    )

    val Users: ImageVector = stroked(
        circle(9f, 8.5f, 3.5f) + "M2.5 20a6.5 6.5 0 0 1 13 0" +
            circle(17f, 9f, 2.8f) + "M16 14.2a5.5 5.5 0 0 1 6 5.8",
        width = 1.6f,
    )

    val Chat: ImageVector = stroked("M4 5h16v11H10l-4.5 3.5V16H4z", width = 1.8f)

    val Mail: ImageVector = stroked("M3 6h18v12H3zM3 6l9 7 9-7", width = 1.8f)

    /**
     * The 0.2-unit segment M12 7.6v.2 renders as a round dot, because the round caps at width 1.8
     * extend past both of its ends.
     */
    val Info: ImageVector = stroked(
        circle(12f, 12f, 9f) + "M12 11v6M12 7.6v.2",
        width = 1.8f,
    )

    val Search: ImageVector = stroked(
        circle(10.5f, 10.5f, 6f) + "M15 15l5 5",
        width = 2f,
    )

    val Download: ImageVector = stroked("M12 4v11M7 10.5l5 5 5-5M5 19.5h14", width = 1.8f)

    /**
     * Note, List and Disc use grid 48, so their coordinates run up to 48 but they still draw at
     * 24dp.
     */
    val Note: ImageVector = stroked(
        "M18 36V10l22-5v26" + circle(12f, 37f, 6f) + circle(34f, 32f, 6f) + "M18 18l22-5",
        width = 2.2f,
        grid = 48f,
    )

    /**
     * Stroked at width 2.2, the radius-1.2 circles are almost entirely filled by the stroke and
     * look like dots.
     */
    val List: ImageVector = stroked(
        "M16 12h28M16 24h28M16 36h28" + circle(6f, 12f, 1.2f) +
            circle(6f, 24f, 1.2f) + circle(6f, 36f, 1.2f),
        width = 2.2f,
        grid = 48f,
    )

    /**
     * Draws three concentric circles centred at the viewport centre, 24,24.
     */
    val Disc: ImageVector = stroked(
        circle(24f, 24f, 19f) + circle(24f, 24f, 11f) + circle(24f, 24f, 2.5f),
        width = 2.2f,
        grid = 48f,
    )
}
