package gr.quaratra.tv

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.Player
import androidx.test.ext.junit.runners.AndroidJUnit4
import gr.quaratra.tv.ui.Route
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    private val compose = tvCompose()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(TvHost()).around(compose)

    private val player get() = Servers.player

    @Test
    fun startsOnHomeWithTheMenuAndListenLivePlays() {
        compose.onNodeWithText("YOUR OFFRADIO PREMIUM.").assertExists()
        Route.entries.filter { it != Route.Update }.forEach { check(compose.onAllNodesWithText(it.label.uppercase()).fetchSemanticsNodes().isNotEmpty()) }
        // Clicks before the controller connects do nothing, so the test waits for it first.
        compose.playerConnected()
        compose.onNodeWithText("LISTEN LIVE").performClick()
        // Waits until both the view model and the service's player show that playback is under
        // way.
        compose.settle { compose.radio.isActive.value && player.playbackState == Player.STATE_READY && player.isPlaying }
        compose.onNodeWithText("STOP").performClick()
        compose.settle { !compose.radio.isActive.value }
    }
}
