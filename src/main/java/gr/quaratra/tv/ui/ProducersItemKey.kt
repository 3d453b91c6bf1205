/*
 * Turns a grid index into a key by applying key to items[index].
 */
package gr.quaratra.tv.ui

internal class ProducersItemKey(
    private val key: Function1<Any, Any>,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
