/*
 * Turns a per-show key function into a key lookup by index over the show list.
 */
package gr.quaratra.tv.ui

import gr.quaratra.tv.data.Show

internal class ProgramRowKey(
    private val key: (Show) -> Any,
    private val items: List<Show>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
