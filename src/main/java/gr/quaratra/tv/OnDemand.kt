/*
 * Holds one on-demand media item; episodeId and date default to null and empty.
 */
package gr.quaratra.tv

data class OnDemand(
    val title: String,
    val subtitle: String,
    val imageUrl: String?,
    val mediaUrl: String,
    val episodeId: Int? = null,
    val date: String = "",
)
