package gr.quaratra.tv

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import gr.quaratra.tv.data.OffApi
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SignInTest {
    private val compose = tvCompose()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(TvHost()).around(compose)

    @After fun serverBack() = Servers.standIn.failing.clear()

    /**
     * The two text fields are taken in screen order, username first, and each is cleared first so
     * the input replaces the last attempt's text.
     */
    private fun signIn(username: String, password: String) {
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextClearance(); fields[0].performTextInput(username)
        fields[1].performTextClearance(); fields[1].performTextInput(password)
        compose.onNodeWithText("SIGN IN & UNLOCK").performClick()
    }

    private fun shown(text: String) = compose.settle { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun signInShowsEachOutcomeAndAPaidAccountGetsIn() {
        compose.onAllNodesWithText("ACCOUNT").onFirst().performClick()
        compose.onNodeWithText("SIGN IN & UNLOCK").assertIsNotEnabled()
        signIn("maria", "wrong")
        shown("Wrong username or password.")
        signIn("nikos", Servers.password("nikos"))
        shown("Δεν βρέθηκε ενεργή συνδρομή Premium")
        Servers.standIn.failing += "Account_Login"
        signIn("maria", Servers.password("maria"))
        shown("Ο server δεν απαντά (HTTP 500)")
        Servers.standIn.failing.clear()
        Servers.paid("maria")
        signIn("maria", Servers.password("maria"))
        compose.settle { OffApi.session.value != null }
        assertEquals("Maria Papadaki", OffApi.session.value?.name)
        shown("OFFRADIO PLAYLIST")
    }
}
