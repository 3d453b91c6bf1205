/*
 * Tests for a signed-in paid account: the account screen and sign-out, TV sessions ended by the
 * server, JWT refresh, and a lapsed membership. The last test marks maria unpaid, and `paidAgain`
 * restores that after each test.
 */
package gr.quaratra.tv

import android.view.KeyEvent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import gr.quaratra.tv.data.OffApi
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** A Premium account: its screen, sign-out, and the session's upkeep. */
@RunWith(AndroidJUnit4::class)
class AccountTest {
    private val compose = tvCompose()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(TvHost(premium = "maria")).around(compose)
    private val standIn get() = Servers.standIn

    @After fun paidAgain() = Servers.paid("maria")

    /**
     * Waits until any node contains the text as a substring.
     */
    private fun shown(text: String) = compose.settle { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    // Texts are measured as on a TV, so the menu's buttons are as wide as their labels.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    fun accountShowsTheMemberAndSignOutEndsTheSessionOnTheServer() {
        compose.toMenu("ACCOUNT")
        compose.remote(KeyEvent.KEYCODE_DPAD_CENTER)
        shown("MARIA PAPADAKI")
        compose.onNodeWithText("maria@example.org").assertExists()
        shown("PREMIUM UNTIL")
        // Takes maria's latest token record before signing out, so the test can then check that
        // the server revoked it.
        val refresh = standIn.tokens.last { it.uid == "u-1001" }
        compose.remote(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals("SIGN OUT", compose.focused)
        compose.remote(KeyEvent.KEYCODE_DPAD_CENTER)
        // Sign-out must both drop the local session and revoke the refresh token; a null
        // `signedOutAs` means no reconnect is offered afterwards.
        compose.settle { OffApi.session.value == null && refresh.revoked }
        assertNull(OffApi.signedOutAs.value)
    }

    // Texts are measured as on a TV, so the hero's buttons are as wide as their labels.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    fun anEndedTvSessionOffersReconnectAndAnotherAccountForgetsIt() {
        // The account was used on another TV: the TV-session server ended this one.
        standIn.tvSessions.forEach { it.active = false }
        // The membership check is what finds the ended TV session. It drops the session but keeps
        // the member's name in `signedOutAs`, which drives the paused screen and its Reconnect
        // button.
        runBlocking { OffApi.checkMembership() }
        assertNull(OffApi.session.value)
        assertEquals("Maria Papadaki", OffApi.signedOutAs.value)
        shown("PREMIUM PAUSED.")
        compose.settle { compose.focused == "RECONNECT" }
        compose.remote(KeyEvent.KEYCODE_DPAD_CENTER)
        // Reconnecting starts a new active TV session on the server.
        compose.settle { OffApi.session.value != null && standIn.tvSessions.any { it.active } }
        standIn.tvSessions.forEach { it.active = false }
        runBlocking { OffApi.checkMembership() }
        shown("PREMIUM PAUSED.")
        compose.settle { compose.focused == "RECONNECT" }
        // The second round ends the session again, to test the other choice: "another account",
        // below Reconnect, forgets the name and shows sign-in.
        compose.remote(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("ANOTHER ACCOUNT", compose.focused)
        compose.remote(KeyEvent.KEYCODE_DPAD_CENTER)
        shown("SIGN IN.")
        assertNull(OffApi.signedOutAs.value)
    }

    @Test
    fun aRejectedJwtIsRefreshedOnceAndALapsedMembershipSignsOut() {
        val before = OffApi.session.value!!.jwt
        // Setting `expiresAt` to 0 makes the server reject every JWT; one call then refreshes it,
        // and the JWT changes.
        standIn.tokens.forEach { it.expiresAt = 0 }
        runBlocking { OffApi.favorites() }
        assertNotEquals(before, OffApi.session.value!!.jwt)
        // The refresh token is spent too: a second rejection drops the session.
        standIn.tokens.forEach { it.revoked = true }
        // With the refresh token revoked too, the call fails and the session is dropped.
        assertTrue(runCatching { runBlocking { OffApi.favorites() } }.isFailure)
        assertNull(OffApi.session.value)
        runBlocking { OffApi.login("maria", Servers.password("maria")) }
        // A lapsed membership signs out with no name kept, so no reconnect is offered, unlike an
        // ended TV session.
        Servers.unpaid("maria")
        runBlocking { OffApi.checkMembership() }
        assertNull(OffApi.session.value)
        assertNull(OffApi.signedOutAs.value)
    }
}
