/*
 * Holds one episode record decoded with kotlinx.serialization, mapping snake_case keys to
 * properties; every field has a default, so absent keys decode as 0 or null. Both getters read the
 * first ten characters of publishedDate.
 */
package gr.quaratra.tv.data

import java.time.LocalDate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Episode(
    val episodeID: Int = 0,
    val title: String? = null,
    @SerialName("published_date") val publishedDate: String? = null,
    @SerialName("episode_art") val episodeArt: String? = null,
    val shownotes: String? = null,
    @SerialName("media_url") val mediaUrl: String? = null,
    @SerialName("producer_code") val producerCode: String? = null,
) {
    // Turns the "yyyy-MM-dd" prefix of publishedDate into "dd.MM.yyyy", or "" if it has no such form
    val date: String
        get() = publishedDate?.take(10)?.split("-")?.takeIf { it.size == 3 }?.reversed()?.joinToString(".") ?: ""

    /**
     * Parses that prefix as an ISO date, so "2021-03-05T10:00" gives 2021-03-05; a null or
     * malformed value throws inside runCatching and yields null.
     */
    val publishedDay: LocalDate?
        get() = runCatching { LocalDate.parse(publishedDate?.take(10)) }.getOrNull()
}
