/*
 * Maps a grid index to its item, then to that item's key.
 */
package gr.quaratra.tv.ui

internal class GridItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
