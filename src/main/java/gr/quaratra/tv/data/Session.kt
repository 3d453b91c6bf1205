package gr.quaratra.tv.data

import kotlinx.serialization.Serializable

/**
 * Authenticated session. [jwt], [refreshToken] and [userUid] are required;
 * the profile fields default to empty strings when absent.
 */
@Serializable
data class Session(
    val jwt: String,
    val refreshToken: String,
    val userUid: String,
    val name: String = "",
    val email: String = "",
    val premiumUntil: String = "",
)
