/*
 * Wraps a decoded producer list; missing fields default to false and null.
 */
package gr.quaratra.tv.data

import kotlinx.serialization.Serializable

@Serializable
internal data class OffProducersResponse(
    val result: Boolean = false,
    val items: List<OffProducer>? = null
)
