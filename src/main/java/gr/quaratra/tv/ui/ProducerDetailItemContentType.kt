/*
 * Adapts an item-based content-type lambda to the index-based form lazy lists expect.
 */
package gr.quaratra.tv.ui

internal class ProducerDetailItemContentType(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
