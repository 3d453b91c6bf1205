/*
 * Decodes the current on-air show and producer from snake_case JSON and derives display text from
 * them.
 */
package gr.quaratra.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Current on-air show and producer. */
@Serializable
data class OnAir(
    @SerialName("producer_name") val producerName: String? = null,
    @SerialName("producer_image") val producerImage: String? = null,
    @SerialName("show_title") val showTitle: String? = null,
    @SerialName("time_start") val timeStart: String? = null,
    @SerialName("time_end") val timeEnd: String? = null,
) {
    /**
     * Uses the show title when the producer name is null or empty, and an empty string if both are
     * missing.
     */
    val displayName: String get() = producerName?.takeIf { it.isNotEmpty() } ?: showTitle.orEmpty()
    /**
     * Null unless both times exist; "20:00" and "22:00" give "20:00 – 22:00".
     */
    val timeRange: String? get() = if (timeStart != null && timeEnd != null) "$timeStart – $timeEnd" else null
}
