package gr.quaratra.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so absent JSON keys still decode, and ordered() returns an empty
 * list when no http URL remains.
 */
@Serializable
data class Streams(
    @SerialName("low_bitrate_aac") val lowBitrateAac: String? = null,
    @SerialName("high_bitrate_aac") val highBitrateAac: String? = null,
    @SerialName("high_bitrate_mp3") val highBitrateMp3: String? = null,
    @SerialName("failover_mp3") val failoverMp3: String? = null,
) {
    /** Preference order (aac hi → mp3 hi → failover → aac lo), keeping only distinct http URLs. */
    fun ordered(): List<String> = listOf(highBitrateAac, highBitrateMp3, failoverMp3, lowBitrateAac)
        .filterNotNull().filter { it.startsWith("http") }.distinct()
}
