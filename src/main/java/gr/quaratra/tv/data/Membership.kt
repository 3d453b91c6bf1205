package gr.quaratra.tv.data

import kotlinx.serialization.Serializable

/**
 * Ένα στοιχείο συνδρομής.
 */
@Serializable
data class Membership(
    val product: String? = null,
    val platform: String? = null,
    val starts: String? = null,
    val ends: String? = null,
)
