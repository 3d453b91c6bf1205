package gr.quaratra.tv.data

import kotlinx.serialization.Serializable

/** A producer as the station's API lists it. */
@Serializable
data class Producer(
    val id: Int = 0,
    val name: String = "",
    val image: String? = null,
    val slogan: String? = null,
    val bio: String? = null,
)
