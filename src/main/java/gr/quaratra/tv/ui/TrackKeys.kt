package gr.quaratra.tv.ui

import gr.quaratra.tv.data.PlaylistTrack

/** Maps an item index to the key of the track at that index. */
class TrackKeys(
    private val key: (PlaylistTrack) -> Any,
    private val items: List<PlaylistTrack>,
) : (Int) -> Any {
    /**
     * index must be within items, or the list lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
