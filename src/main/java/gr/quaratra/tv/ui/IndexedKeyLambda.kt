/*
 * Wraps a two-argument key function so that keys are looked up by index alone.
 */
package gr.quaratra.tv.ui

import gr.quaratra.tv.data.PlaylistTrack

// index-based key
private class IndexedKeyLambda(
    private val key: (Int, PlaylistTrack) -> Any,
    private val items: List<PlaylistTrack>,
) : (Int) -> Any {
    override fun invoke(i: Int) = key(i, items[i])
}
