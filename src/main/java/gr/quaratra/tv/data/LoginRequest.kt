/*
 * Serializable login payload carrying credentials plus platform and language strings.
 */
package gr.quaratra.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val username: String,
    val password: String,
    val platform: String,
    val lang: String
)
