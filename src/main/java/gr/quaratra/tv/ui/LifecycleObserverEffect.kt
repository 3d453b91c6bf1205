package gr.quaratra.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * Detaches the observer from the lifecycle when the effect leaves the composition.
 */
class LifecycleObserverEffect(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Without removal, the lifecycle would keep delivering events to the observer after the
     * composable is gone.
     */
    override fun dispose() = lifecycle.removeObserver(observer)
}
