package gr.quaratra.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Backend refresh response. */
@Serializable
internal data class RefreshResponse(
    val result: Boolean = false,
    @SerialName("jwt_token") val jwtToken: String? = null,
    @SerialName("refresh_token") val refreshToken: String? = null,
)
