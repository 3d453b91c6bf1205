package gr.quaratra.tv.data

import kotlinx.serialization.Serializable

/**
 * To reply από favorite toggle
 */
@Serializable
data class FavoriteToggleResponse(
    val result: Boolean = false,
    val message: String? = null,
    val favUID: String? = null
)
