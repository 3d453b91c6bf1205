package gr.quaratra.tv

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/** Home signed out, the producers and the pictures. */
@RunWith(AndroidJUnit4::class)
class SignedOutTest {
    private val compose = tvCompose()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(TvHost()).around(compose)

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun homeShowsThePremiumHeroTodaysProgrammeAndTheTeam() {
        compose.onNodeWithText("YOUR OFFRADIO PREMIUM.").assertExists()
        compose.settle { shows("TODAY ON OFFRADIO") }
        compose.onNodeWithText("ON AIR").assertExists()
        // Scrolls the first scrollable list so the team row, not yet on screen, gets composed.
        compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToIndex(2)
        compose.settle { shows("MEET THE TEAM") && shows("DJ FOO") }
        compose.onAllNodesWithText("DJ FOO").onLast().performClick()
        compose.settle { shows("Electronic music after midnight, live from the studio.") }
        compose.onNodeWithText("Their offcasts are part of Offradio Premium.").assertExists()
    }

    @Test
    fun producersOpenTheirDetailAndPicturesLoadOrShowThePlaceholder() {
        compose.onAllNodesWithText("PRODUCERS").onFirst().performClick()
        compose.settle { shows("PETROS") && shows("ELENI K") }
        // Petros's portrait is missing on the server: the placeholder shows; the others are cached on disk.
        val cache = compose.activity.cacheDir.resolve("images")
        compose.settle(20_000) { cache.walk().count { it.isFile } >= 2 && compose.onAllNodesWithText("OFF").fetchSemanticsNodes().size == 1 }
        compose.onNodeWithText("ELENI K").performClick()
        compose.settle { shows("Sunday soul") }
        assertTrue(shows("Eleni has played soul and funk on Sunday mornings since 2012."))
    }
}
