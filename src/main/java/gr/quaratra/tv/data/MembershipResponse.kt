/*
 * Decodes a membership reply holding an items list and/or one membership entry.
 */
package gr.quaratra.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both fields default to null, so a reply lacking either key still decodes.
 */
@Serializable
internal data class MembershipResponse(
    val items: List<Membership>? = null,
    @SerialName("membership_data") val membership: Membership? = null,
)
