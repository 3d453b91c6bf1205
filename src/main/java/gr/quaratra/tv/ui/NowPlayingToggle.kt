/*
 * A callable object that passes each call on to radio.toggle().
 */
package gr.quaratra.tv.ui

import gr.quaratra.tv.RadioViewModel

internal class NowPlayingToggle(val radio: RadioViewModel) : () -> Unit {

    override fun invoke() {
        radio.toggle()
    }
}
