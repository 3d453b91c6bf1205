package gr.quaratra.tv.ui

import gr.quaratra.tv.data.PlaylistTrack

/** Maps an item index to the content type of the track at that index. */
class TrackContentType(
    private val contentType: (PlaylistTrack) -> Any?,
    private val items: List<PlaylistTrack>,
) : (Int) -> Any? {
    /**
     * Same index rule as TrackKeys: an index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
