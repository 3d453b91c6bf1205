/*
 * Maps a list index to that element's key via the supplied key function.
 */
package gr.quaratra.tv.ui

internal class FavouritesItemKey(private val key: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
