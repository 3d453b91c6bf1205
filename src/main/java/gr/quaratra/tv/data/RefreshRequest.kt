package gr.quaratra.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Body of Account_RefreshToken and Account_Logout. */
@Serializable
internal data class RefreshRequest(@SerialName("refresh_token") val refreshToken: String)
