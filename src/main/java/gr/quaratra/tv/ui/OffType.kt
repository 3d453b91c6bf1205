package gr.quaratra.tv.ui

import androidx.compose.ui.unit.sp

/**
 * Typography scale built from {@code offStyle}.
 */
object OffType {

    /** Largest headline size. */
    val display = offStyle(size = 54.sp)

    /** Page/row headline. */
    val title = offStyle(size = 34.sp)

    /** Section heading. */
    val section = offStyle(size = 26.sp)

    /** Smaller heading. */
    val heading = offStyle(size = 21.sp)

    /** Default reading size. */
    val body = offStyle(size = 17.sp)

    /** Control/meta text. */
    val label = offStyle(size = 14.sp)

    /** Small red label with wide letter spacing. */
    val eyebrow = offStyle(size = 12.sp, color = OffRed, letterSpacing = 3.sp)
}
