package gr.quaratra.tv.ui

import gr.quaratra.tv.OnDemand

/** Play handler for one offcast card: passes [onDemand] to [onPlayOffcast]. */
class OpenOffcastAction(
    private val onPlayOffcast: (OnDemand) -> Unit,
    private val onDemand: OnDemand,
) : () -> Unit {
    override fun invoke() {
        play()
    }

    /**
     * Calls onPlayOffcast with the onDemand given at construction.
     */
    fun play() = onPlayOffcast(onDemand)
}
