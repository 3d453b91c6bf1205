/*
 * Plays both TVs of a hand-off inside one test. One side is the composed app; the other is
 * `Handoff` called directly. Robolectric's `NsdManager` shadow stores registration, resolve and
 * discovery listeners, and the helpers fire them by hand. Each test sets the device name first, so
 * the advertised service is called "Living room TV".
 */
package gr.quaratra.tv

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.provider.Settings
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import gr.quaratra.tv.data.Handoff
import gr.quaratra.tv.data.HandoffDeclinedException
import gr.quaratra.tv.data.HandoffPeer
import gr.quaratra.tv.data.OffApi
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Both TVs of a hand-off in one process; the local network's part is Robolectric's NsdManager. */
@RunWith(AndroidJUnit4::class)
class HandoffTest {
    private val compose = tvCompose()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(TvHost()).around(compose)
    private val app get() = compose.activity.application
    private val nsd get() = shadowOf(app.getSystemService(NsdManager::class.java))
    /**
     * Runs the host side in the second test: the app there is signed out, and the app itself hosts
     * only while signed in.
     */
    private val other = CoroutineScope(Dispatchers.IO)

    @Before fun name() {
        Settings.Global.putString(app.contentResolver, "device_name", "Living room TV")
    }

    /** The TV advertised on the network, once its host has registered it. */
    private fun advertised(): NsdServiceInfo {
        // A service info with the same name and type serves as the key for looking up the host's
        // registration listener.
        val key = NsdServiceInfo().apply { serviceName = "Living room TV"; serviceType = Handoff.SERVICE_TYPE }
        compose.settle { nsd.getRegistrationListener(key) != null }
        return nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(key))!!
    }

    /**
     * Counts the resolve listeners already answered, so each `resolve` answers only the newest
     * request. For the second ask, it waits until there are more than 1 listener, then answers the
     * listener at index 1.
     */
    private var resolved = 0

    /** The network resolves the asked TV to this machine. */
    private fun resolve(info: NsdServiceInfo) {
        compose.settle { (nsd.getResolveListeners(info)?.size ?: 0) > resolved }
        // This local shadows the counter, which is why the counter is reached as `this.resolved`.
        val resolved = NsdServiceInfo().apply {
            // Resolves to loopback on the advertised port, so the asking side connects to the host
            // running in this same process.
            serviceName = info.serviceName; serviceType = info.serviceType; host = InetAddress.getByName("127.0.0.1"); port = info.port
        }
        nsd.getResolveListeners(info)!![this.resolved++].onServiceResolved(resolved)
    }

    private fun signInMaria() = runBlocking { Servers.paid("maria"); OffApi.login("maria", Servers.password("maria")) }

    @Test
    fun theSignedInTvShowsWhoAsksApproveSealsTheCredentialsAndNotNowRefuses() {
        signInMaria()
        val context = app
        val info = advertised()
        // The asking TV signs in on its own main thread.
        val asker = CoroutineScope(Dispatchers.Main).async { Handoff.signInFrom(context, HandoffPeer(info.serviceName, info)) }
        resolve(info)
        compose.shown("SIGN IN LIVING ROOM TV?")
        compose.onNodeWithText("APPROVE").performClick()
        compose.settle { asker.isCompleted }
        // `await` rethrows any failure, so the approval path must finish without error.
        runBlocking { asker.await() }
        val refused = CoroutineScope(Dispatchers.Main).async { runCatching { Handoff.signInFrom(context, HandoffPeer(info.serviceName, info)) } }
        resolve(info)
        compose.shown("SIGN IN LIVING ROOM TV?")
        compose.onNodeWithText("NOT NOW").performClick()
        compose.settle { refused.isCompleted }
        // "Not now" must reach the asker as a `HandoffDeclinedException`.
        assertTrue(runBlocking { refused.await() }.exceptionOrNull() is HandoffDeclinedException)
    }

    @Test
    fun theSignedOutTvFindsTheOtherAsksAndSignsInWithWhatItSealed() {
        val context = app
        val host = other.launch { Handoff.host(context) }
        val info = advertised()
        compose.onNodeWithText("SIGN IN & UNLOCK").performClick()
        compose.settle { !nsd.getDiscoveryListeners(Handoff.SERVICE_TYPE).isNullOrEmpty() }
        // Every discovery listener is told about the host, which makes the "sign in from" button
        // appear.
        nsd.getDiscoveryListeners(Handoff.SERVICE_TYPE)!!.forEach { it.onServiceFound(info) }
        val ask = "SIGN IN FROM LIVING ROOM TV"
        compose.shown(ask)
        // Cancel stops the asking with no error shown; the other TV's prompt goes away.
        compose.onNodeWithText(ask).performClick()
        resolve(info)
        compose.settle { Handoff.request.value != null }
        compose.onNodeWithText("CANCEL").performClick()
        // Cancel must clear the host's pending request and leave the ask button in place, without
        // showing a socket error.
        compose.settle { Handoff.request.value == null && compose.has(ask) }
        assertFalse(compose.has("Socket closed"))
        // A refusal shows its message.
        compose.onNodeWithText(ask).performClick()
        resolve(info)
        compose.settle { Handoff.request.value != null }
        // Declines directly on the request, acting as the other TV.
        Handoff.request.value!!.decline()
        compose.shown("Living room TV didn't approve.")
        // The other TV, signed in, approves.
        compose.onNodeWithText(ask).performClick()
        resolve(info)
        compose.settle { Handoff.request.value != null }
        // The host signs in only now. The token count is taken after this login, so one more token
        // means that the asker signed in with the sealed credentials.
        signInMaria()
        val logins = Servers.standIn.tokens.size
        Handoff.request.value!!.approve()
        // The asking TV opened the sealed credentials, signed in with them and went Home.
        compose.settle { Servers.standIn.tokens.size == logins + 1 && !compose.has(ask) }
        // The host runs in a scope the test does not own, so it is cancelled here.
        host.cancel()
    }
}
