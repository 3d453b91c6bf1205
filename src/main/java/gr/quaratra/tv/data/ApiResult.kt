/*
 * Generic reply wrapper: missing fields decode to false and null.
 */
package gr.quaratra.tv.data

import kotlinx.serialization.Serializable

@Serializable
internal data class ApiResult(val result: Boolean = false, val message: String? = null)
