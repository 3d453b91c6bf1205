/*
 * Adapts a per-item content type function to a lazy list's index callback.
 */
package gr.quaratra.tv.ui

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
