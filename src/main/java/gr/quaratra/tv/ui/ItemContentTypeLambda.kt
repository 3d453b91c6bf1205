/*
 * Maps an index to its date, then maps that date to a content type through contentType.
 */
package gr.quaratra.tv.ui

import java.time.LocalDate

private class ItemContentTypeLambda(
    private val contentType: (LocalDate) -> Any?,
    private val items: List<LocalDate>,
) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
