/*
 * Click callback that passes its fixed OnDemand item to onPlay.
 */
package gr.quaratra.tv.ui

import gr.quaratra.tv.OnDemand

internal class PlayAction(
    private val onPlay: (OnDemand) -> Unit,
    private val item: OnDemand,
) : () -> Unit {
    override fun invoke() = onPlay.invoke(item)
}
