/*
 * Decodes a login reply whose snake_case JSON keys map onto camelCase properties through
 * SerialName.
 */
package gr.quaratra.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode as false or null.
 */
@Serializable
data class LoginResponse(
    val result: Boolean = false,
    val message: String? = null,
    @SerialName("jwt_token")        val jwtToken: String? = null,
    @SerialName("refresh_token")    val refreshToken: String? = null,
    @SerialName("user_data")        val user: Shopper? = null,
    @SerialName("user_memberships") val memberships: List<Membership>? = null
)
