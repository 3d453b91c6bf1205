/*
 * Holds one decoded favorites page; fields missing from the JSON keep these defaults.
 */
package gr.quaratra.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class FavoritesResponse(
    val result: Boolean = false,
    val totalpages: Int = 0,
    val items: List<Favorite>? = null
)
