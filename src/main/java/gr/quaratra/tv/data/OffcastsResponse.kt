package gr.quaratra.tv.data

import kotlinx.serialization.Serializable

/**
 * Paged response listing offcast episodes and their producers.
 */
@Serializable
data class OffcastsResponse(
    val result: Boolean = false,
    val totalpages: Int = 0,
    val items: List<Episode>? = null,
    val producers: List<OffProducer>? = null,
)
