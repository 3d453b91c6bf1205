package gr.quaratra.tv.data

import kotlinx.serialization.Serializable
import kotlin.ranges.coerceIn

/**
 * A stored playback position, kept by [ResumeStore].
 */
@Serializable
data class Resume(
    val positionMs: Long,
    val durationMs: Long,
    val updatedAt: Long = 0,
) {
    /** Within [ResumeStore.END_MARGIN_MS] of the end — no resume. */
    val finished: Boolean get() = durationMs > 0 && positionMs >= durationMs - ResumeStore.END_MARGIN_MS

    /** 0…1 progress. */
    val fraction: Float get() = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f

    /** Time left. */
    val leftMs: Long get() = (durationMs - positionMs).coerceAtLeast(0)
}
