/*
 * Holds one day's list of shows; absent fields deserialize as empty.
 */
package gr.quaratra.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class Schedule(
    val day: String = "",
    val shows: List<Show> = emptyList(),
)
