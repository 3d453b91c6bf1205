/*
 * Serializable handoff request carrying a version, device name, platform and key.
 */
package gr.quaratra.tv.data

import kotlinx.serialization.Serializable

@Serializable
internal data class HandoffAsk(val v: Int, val device: String, val platform: String, val key: String)
