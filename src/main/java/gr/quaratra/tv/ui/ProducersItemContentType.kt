/*
 * Index-based content-type adapter that looks up items[index] and delegates to the item lambda.
 */
package gr.quaratra.tv.ui

internal class ProducersItemContentType(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
