/*
 * Serializable handoff reply; key and box default to null when omitted.
 */
package gr.quaratra.tv.data

import kotlinx.serialization.Serializable

@Serializable
internal data class HandoffAnswer(val approved: Boolean, val key: String? = null, val box: String? = null)
