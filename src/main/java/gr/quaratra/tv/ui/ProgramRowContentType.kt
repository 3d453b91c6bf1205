/*
 * Turns a per-show content-type function into a lookup by index over a fixed show list.
 */
package gr.quaratra.tv.ui

import gr.quaratra.tv.data.Show

internal class ProgramRowContentType(
    private val contentType: (Show) -> Any?,
    private val items: List<Show>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
