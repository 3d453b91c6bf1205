/*
 * Returns null for every index, after reading items[i], which throws when the index is out of
 * range.
 */
package gr.quaratra.tv.ui

import gr.quaratra.tv.data.PlaylistTrack

private class IndexedNoContentType(private val items: List<PlaylistTrack>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? { items[i]; return null }
}
