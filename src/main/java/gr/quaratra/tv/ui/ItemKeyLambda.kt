/*
 * Turns a per-date key function into a key lookup by index over the date list.
 */
package gr.quaratra.tv.ui

import java.time.LocalDate

// item lambdas
private class ItemKeyLambda(
    private val key: (LocalDate) -> Any,
    private val items: List<LocalDate>,
) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}
