/*
 * Serializable holder for the player's Streams value, converted with kotlinx.serialization.
 */
package gr.quaratra.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class PlayerSetup(val streams: Streams)
