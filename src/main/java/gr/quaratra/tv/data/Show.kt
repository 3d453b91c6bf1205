package gr.quaratra.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Times compare as strings, so they must be zero-padded "HH:mm".
 */
@Serializable
data class Show(
    val producer: String? = null,
    @SerialName("show_title") val showTitle: String? = null,
    @SerialName("time_start") val timeStart: String = "",
    @SerialName("time_end")   val timeEnd: String = "",
    @SerialName("producer_id") val producerId: String = "",
    val image: String? = null
) {
    /**
     * An empty producer falls back to the title, and a missing title gives an empty string.
     */
    val displayName: String get() = producer?.takeIf { it.isNotEmpty() } ?: (showTitle ?: "")
    // An end time of "00:00" means midnight at the end of the day, so it is compared as "24:00".
    fun isOnAir(time: String) = timeStart <= time && time < (if (timeEnd == "00:00") "24:00" else timeEnd)
}
