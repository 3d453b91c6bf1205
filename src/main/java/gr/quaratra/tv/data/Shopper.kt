/*
 * Serializable record of a shopper's identifier, username, names and email.
 */
package gr.quaratra.tv.data

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so decoding succeeds when any field is missing.
 */
@Serializable
data class Shopper(
    val shopperUID: String? = null,
    val username: String? = null,
    val fname: String? = null,
    val lname: String? = null,
    val email: String? = null
)
