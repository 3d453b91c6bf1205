/*
 * Robolectric Compose tests of the About screen's version, legal texts and language switch, and of
 * the updater's download, permission, install and auto-update setting.
 */
package gr.quaratra.tv

import android.content.Intent
import android.provider.Settings
import android.view.KeyEvent
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import gr.quaratra.tv.data.Updater
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AboutUpdateTest {
    private val compose = tvCompose()
    /**
     * The `RuleChain` makes `TvHost` start before the compose rule and end after it.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(TvHost()).around(compose)
    private val app get() = compose.activity.application

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun aboutShowsTheVersionAndTheLegalTextsSwitchLanguageAndScroll() {
        compose.toMenu("ABOUT")
        compose.remote(KeyEvent.KEYCODE_DPAD_CENTER)
        compose.shown("1.1.27 (build 29)")
        compose.remote(KeyEvent.KEYCODE_DPAD_RIGHT)
        compose.upDownTo("PRIVACY POLICY", listOf("CHECK FOR UPDATES", "PRIVACY POLICY", "TERMS OF USE"))
        compose.remote(KeyEvent.KEYCODE_DPAD_CENTER)
        compose.shown("PRIVACY POLICY")
        compose.shown("Your username and password, so that the TV can sign you in again after the connection changes.")
        // Matches a node whose vertical scroll position is above 0, meaning the text has moved
        // down; a node without a scroll range counts as 0.
        val scrolled = SemanticsMatcher("scrolled") { (it.config.getOrElseNullable(SemanticsProperties.VerticalScrollAxisRange) { null }?.value?.invoke() ?: 0f) > 0f }
        compose.onRoot().performKeyInput { pressKey(Key.DirectionDown) }
        compose.settle { compose.onAllNodes(scrolled).fetchSemanticsNodes().isNotEmpty() }
        // The Greek heading appearing proves that the language switch re-rendered the document.
        compose.onNodeWithText("ΕΛΛΗΝΙΚΑ").performClick()
        compose.shown("ΠΟΛΙΤΙΚΗ ΑΠΟΡΡΗΤΟΥ")
        compose.onNodeWithText("ENGLISH").performClick()
        compose.shown("PRIVACY POLICY")
    }

    @Test
    fun aNewerBuildDownloadsAndGoesToTheSystemInstallerOnceInstallsAreAllowed() {
        // Waits for the updater to be ready first, because the app's menu shows Update only once
        // an update is available.
        compose.settle { Updater.state.value.status == Updater.Status.Ready }
        compose.menu("Update")
        compose.shown("OFFRADIO 1.1.28 IS HERE.")
        compose.onNodeWithText("ALLOW UPDATES").performClick()
        // Without install permission, the button sends the person to the system's unknown-sources
        // settings.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        // The person allows installs in the TV's settings and comes back.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Stepping through STARTED to RESUMED replays the return from settings, so the screen
        // re-reads the permission and offers the install.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.shown("INSTALL UPDATE")
        compose.onNodeWithText("INSTALL UPDATE").performClick()
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.action)
        // The install intent points at the downloaded APK through a content URI.
        assertEquals("content://gr.quaratra.tv.updates/updates/offradio-tv-1.1.28.apk", install.data.toString())
        // Automatic updates off is kept.
        compose.onNodeWithText("OFF").performClick()
        // The preference defaults to true here, so reading false proves that OFF was written.
        assertFalse(app.getSharedPreferences("updates", 0).getBoolean("auto_update", true))
        assertTrue(compose.has("Offradio tells you when a new version is out, and downloads it when you choose Download update."))
    }
}
