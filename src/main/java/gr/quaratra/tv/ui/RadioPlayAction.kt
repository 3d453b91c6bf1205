/*
 * Wraps the view model as a no-argument callback that calls play.
 */
package gr.quaratra.tv.ui

import gr.quaratra.tv.RadioViewModel

internal class RadioPlayAction(private val radio: RadioViewModel) : Function0<Unit> {
    override fun invoke() {
        radio.play()
    }
}
