package gr.quaratra.tv.data

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.provider.Settings
import java.io.BufferedReader
import java.io.Closeable
import java.io.IOException
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.serialization.json.Json

object Handoff {
    const val SERVICE_TYPE = "_offradio-tv._tcp."
    private const val VERSION = 1
    private const val PLATFORM = "android-tv"
    /** How long an unattended pairing prompt waits before giving up. */
    private const val ANSWER_TIMEOUT_MS = 120_000L

    /**
     * Unknown keys are ignored, so peers may send extra fields. Null key and box are omitted from
     * refusals.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    private val _request = MutableStateFlow<HandoffRequest?>(null)
    val request: StateFlow<HandoffRequest?> = _request.asStateFlow()

    /**
     * Advertise this TV and serve handoff requests until the caller is cancelled.
     * Only one request at a time: a pairing in progress turns further requests away.
     */
    suspend fun host(context: Context) = withContext(Dispatchers.IO) {
        val nsd = context.getSystemService(NsdManager::class.java)!!
        // Port 0 takes any free port, which is then advertised through NSD.
        val server = ServerSocket(0)
        val registration = object : NsdManager.RegistrationListener {
            override fun onRegistrationFailed(info: NsdServiceInfo, error: Int) {}
            override fun onUnregistrationFailed(info: NsdServiceInfo, error: Int) {}
            override fun onServiceRegistered(info: NsdServiceInfo) {}
            override fun onServiceUnregistered(info: NsdServiceInfo) {}
        }
        val service = NsdServiceInfo().apply {
            serviceName = deviceName(context)
            serviceType = SERVICE_TYPE
            port = server.localPort
        }
        nsd.registerService(service, NsdManager.PROTOCOL_DNS_SD, registration)
        coroutineScope {
            // accept() blocks; closing the server is what unsticks it on cancel. Started undispatched, so
            // it waits before accept() does: a cancel that comes first still closes the server.
            launch(start = CoroutineStart.UNDISPATCHED) { try { awaitCancellation() } finally { server.close(); runCatching { nsd.unregisterService(registration) } } }
            while (isActive) {
                // accept() throws once the server is closed on cancel, and that ends the loop.
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                launch { socket.use { serve(it) } }
            }
        }
    }

    private suspend fun serve(socket: Socket) = coroutineScope {
        // Caps the wait for the opening line at 10 s.
        socket.soTimeout = 10_000
        val input = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
        val ask = runCatching { json.decodeFromString<HandoffAsk>(input.readLine().orEmpty()) }.getOrNull()
        // A bad line or a version mismatch closes the connection without a reply. The asker then
        // reads end of stream and reports no answer.
        if (ask == null || ask.v != VERSION) return@coroutineScope

        val incoming = HandoffRequest(
            device = ask.device.trim().take(40).ifEmpty { "A TV" },
            platform = platformLabel(ask.platform)
        )
        // Only one request may be pending. Any request that arrives while another waits gets an
        // immediate refusal and never reaches the prompt.
        if (!_request.compareAndSet(null, incoming)) {
            reply(socket, HandoffAnswer(false))
            return@coroutineScope
        }

        // EOF from the asking side means it gave up; the request is declined with it.
        socket.soTimeout = 0
        val watchdog = launch(Dispatchers.IO) { runCatching { if (input.read() == -1) incoming.decline() } }

        val approved = try {
            // A timeout counts as a refusal: null becomes false.
            withTimeoutOrNull(ANSWER_TIMEOUT_MS) { incoming.answer.await() } ?: false
        } finally {
            // Clear the slot only if it still holds this request, so a newer request stored after
            // this one is not wiped out.
            _request.compareAndSet(incoming, null)
        }

        // Only an approval reads the stored session; anything short of it gets the same empty answer.
        val credentials = if (approved) OffApi.savedCredentials() else null
        val answer = if (credentials == null) HandoffAnswer(false) else {
            val body = json.encodeToString(Credentials.serializer(), credentials).toByteArray()
            // The body is sealed to the asker's public key, so only the holder of the matching
            // private key can open it.
            val (key, box) = HandoffCrypto.seal(body, ask.key)
            HandoffAnswer(true, key, box)
        }
        runCatching { reply(socket, answer) }
        // Shutting the input down ends the watchdog's blocking read so it can be joined.
        runCatching { socket.shutdownInput() }
        // Joining here makes socket.use close the socket only after the watchdog's read has ended.
        watchdog.join()
    }

    private fun reply(socket: Socket, answer: HandoffAnswer) {
        socket.getOutputStream().apply {
            // Messages are framed by a trailing newline because the other side reads with
            // readLine().
            write((json.encodeToString(HandoffAnswer.serializer(), answer) + "\n").toByteArray())
            flush()
        }
    }

    /** Live list of devices advertising a handoff on the local network. */
    fun peers(context: Context): Flow<List<HandoffPeer>> = callbackFlow {
        val nsd = context.getSystemService(NsdManager::class.java)!!
        val found = linkedMapOf<String, NsdServiceInfo>()
        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onStartDiscoveryFailed(serviceType: String, error: Int) {}
            override fun onStopDiscoveryFailed(serviceType: String, error: Int) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onServiceFound(info: NsdServiceInfo) {
                // Keyed by service name, so a service found again replaces its entry. Access is
                // synchronized because the listener's callbacks and the snapshot in publish both
                // touch the map.
                synchronized(found) { found[info.serviceName] = info }
                publish(found)
            }
            override fun onServiceLost(info: NsdServiceInfo) {
                synchronized(found) { found.remove(info.serviceName) }
                publish(found)
            }
            private fun publish(found: LinkedHashMap<String, NsdServiceInfo>) {
                // A copied list is sent, so later changes to the map don't alter what collectors
                // hold.
                val snapshot = synchronized(found) { found.values.map { HandoffPeer(it.serviceName, it) } }
                trySend(snapshot)
            }
        }
        nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
        awaitClose { runCatching { nsd.stopServiceDiscovery(listener) } }
    }

    /**
     * Ask [peer] to hand its session over. Suspends while their user decides; throws
     * [HandoffDeclinedException] on refusal, otherwise signs in with the credentials it sent.
     */
    suspend fun signInFrom(context: Context, peer: HandoffPeer) {
        val saved = withContext(Dispatchers.IO) {
            val nsd = context.getSystemService(NsdManager::class.java)!!
            val service = resolve(nsd, peer)
            val host = service.host ?: throw IOException("Couldn't reach ${peer.name}.")
            val keyPair = HandoffCrypto.newKeyPair()
            Socket().use { socket ->
                closeOnCancel(socket) {
                    socket.connect(InetSocketAddress(host, service.port), 5_000)
                    // This outlasts the host's answer window, 120,000 + 15,000 = 135,000 ms, so a
                    // slow approval still arrives before the read times out.
                    socket.soTimeout = ANSWER_TIMEOUT_MS.toInt() + 15_000

                    val ask = HandoffAsk(VERSION, deviceName(context), PLATFORM, HandoffCrypto.publicKey(keyPair))
                    socket.getOutputStream().apply {
                        write((json.encodeToString(HandoffAsk.serializer(), ask) + "\n").toByteArray())
                        flush()
                    }

                    val line = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8)).readLine()
                        ?: throw IOException("${peer.name} didn't answer.")
                    val response = json.decodeFromString<HandoffAnswer>(line)
                    // A missing key or box is treated the same as an explicit refusal.
                    if (!response.approved || response.key == null || response.box == null) {
                        throw HandoffDeclinedException(peer.name)
                    }
                    val plaintext = HandoffCrypto.open(response.box, response.key, keyPair.private)
                    json.decodeFromString<Credentials>(String(plaintext, Charsets.UTF_8))
                }
            }
        }
        // Sign-in happens after the socket is closed and outside the IO context.
        OffApi.login(saved.username, saved.password)
    }

    /** Resolves [peer]'s address; fails with an IOException if it can't be reached. */
    private suspend fun resolve(nsd: NsdManager, peer: HandoffPeer): NsdServiceInfo =
        suspendCancellableCoroutine { cont ->
            nsd.resolveService(peer.info, object : NsdManager.ResolveListener {
                override fun onResolveFailed(info: NsdServiceInfo, error: Int) {
                    cont.resumeWithException(IOException("Couldn't reach ${peer.name}."))
                }
                override fun onServiceResolved(info: NsdServiceInfo) = cont.resume(info)
            })
        }

    /**
     * Runs [block] with [closeable] closed beneath it if the caller is cancelled mid-wait. The IO
     * failure that the close causes ends as the caller's cancellation, not as an error.
     */
    private suspend fun <T> closeOnCancel(closeable: Closeable, block: suspend CoroutineScope.() -> T): T =
        coroutineScope {
            // Started undispatched, so it waits before the block does: a cancel that comes first
            // still closes the closeable.
            val watchdog = launch(start = CoroutineStart.UNDISPATCHED) { try { awaitCancellation() } finally { closeable.close() } }
            // Cancelling the watchdog also runs its finally, so the closeable is closed when the
            // block finishes normally too. Without the cancel, coroutineScope would never return.
            try { block() } catch (e: IOException) { ensureActive(); throw e } finally { watchdog.cancel() }
        }

    private fun deviceName(context: Context): String =
        Settings.Global.getString(context.contentResolver, "device_name")?.takeIf { it.isNotBlank() }
            ?: Build.MODEL

    /**
     * Any unrecognised platform is shown as Android TV.
     */
    private fun platformLabel(platform: String) = when (platform) {
        "apple-tv" -> "Apple TV"
        "mac" -> "Mac"
        "windows" -> "Windows PC"
        else -> "Android TV"
    }
}
