package gr.quaratra.tv.data

import android.content.Context
import android.content.SharedPreferences
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Client του API: login, JWT session με refresh, offcasts, favorites και whispers.
 * Το session κρατιέται στη μνήμη και σε SharedPreferences ("offapi").
 */
object OffApi {
    private const val BASE_URL = "https://apps.station.example/stationapi/ApiV2/"
    private const val PLATFORM = "android-tv"

    /**
     * With `explicitNulls = false`, null fields are left out when encoding. `coerceInputValues`
     * swaps bad or null values for defaults on non-null properties that have one.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true; explicitNulls = false; encodeDefaults = true }

    private lateinit var prefs: SharedPreferences
    private lateinit var credentials: CredentialStore
    private lateinit var tvSession: TvSession

    private val _session = MutableStateFlow<Session?>(null)
    val session: StateFlow<Session?> = _session.asStateFlow()

    // Όνομα του χρήστη που έχασε το session ενώ υπάρχουν αποθηκευμένα credentials.
    private val _signedOutAs = MutableStateFlow<String?>(null)
    val signedOutAs: StateFlow<String?> = _signedOutAs.asStateFlow()

    fun init(context: Context) {
        prefs = context.getSharedPreferences("offapi", Context.MODE_PRIVATE)
        credentials = CredentialStore(prefs)
        tvSession = TvSession(prefs)
        // A stored session that no longer decodes is treated as signed out.
        _session.value = prefs.getString(KEY_SESSION, null)
            ?.let { runCatching { json.decodeFromString<Session>(it) }.getOrNull() }
        _signedOutAs.value = prefs.getString(KEY_SIGNED_OUT_AS, null)
    }

    // ===================== Auth =====================

    /**
     * POST {Base}Account_Login.
     * Ρίχνει [LoginRejectedException] όταν ο server απορρίπτει τη σύνδεση και [IOException]
     * για σφάλμα server ή μη αναγνώσιμη απάντηση. Χωρίς ενεργό membership γίνεται
     * logout στον server και ρίχνεται [NoSubscriptionException].
     */
    suspend fun login(username: String, password: String) {
        val body = json.encodeToString(LoginRequest(username, password, PLATFORM, "el"))
        val (code, raw) = send("POST", "Account_Login", body, jwt = null)
        val resp = raw?.let { runCatching { json.decodeFromString<LoginResponse>(it) }.getOrNull() }

        // Server βλάβη — δεν είναι λάθος χρήστη.
        if (code >= 500) throw IOException("Ο server δεν απαντά (HTTP $code). Δοκίμασε ξανά.")

        // Both tokens are required. A success flag without either one is handled as a failed
        // login.
        if (resp == null || !resp.result || resp.jwtToken.isNullOrEmpty() || resp.refreshToken.isNullOrEmpty()) {
            val message = resp?.message?.takeIf { it.isNotBlank() }
                ?: "Λάθος όνομα χρήστη ή κωδικός."
            // Απάντηση του server (έστω και αρνητική) vs network περίπτωση.
            if (resp != null) throw LoginRejectedException(message)
            throw IOException(message)
        }

        val user = resp.user
        val activeMembership = activeMembership(resp.memberships.orEmpty())
        if (activeMembership == null) {
            // The tokens just issued are revoked at once. Logout errors are ignored, so
            // `NoSubscriptionException` is always the outcome.
            val logoutBody = json.encodeToString(RefreshRequest(resp.refreshToken))
            runCatching { send("POST", "Account_Logout", logoutBody, jwt = resp.jwtToken) }
            // Clearing credentials stops `reconnect` from retrying an account that has no
            // membership.
            forgetSignIn()
            throw NoSubscriptionException()
        }

        // Ονοματεπώνυμο· αν λείπει, χρησιμοποιείται το username.
        val fullName = listOfNotNull(user?.fname, user?.lname).joinToString(" ").trim()
        val session = Session(
            jwt = resp.jwtToken,
            refreshToken = resp.refreshToken,
            userUid = user?.shopperUID ?: "",
            name = fullName.ifEmpty { user?.username ?: "" },
            email = user?.email ?: "",
            premiumUntil = activeMembership.ends ?: ""
        )
        // The session is stored before the credentials. A later `sessionLost` can then record
        // `signedOutAs` from them.
        save(session)
        credentials.save(Credentials(username, password))
        setSignedOutAs(null)
        // Αποτυχία του tvSession.register δεν ρίχνει εξαίρεση — το login ολοκληρώνεται κανονικά.
        runCatching { tvSession.register(resp.jwtToken, user?.shopperUID ?: "", PLATFORM) }
    }

    /**
     * Σιωπηλό re-login με τα αποθηκευμένα credentials. Αν δεν υπάρχουν ή ο server
     * τα απορρίψει, η αποθηκευμένη σύνδεση ξεχνιέται.
     */
    @Throws(AuthExpiredException::class, LoginRejectedException::class)
    suspend fun reconnect() {
        // With no stored credentials there is nothing to retry. The user is sent back to the form.
        val saved = credentials.load() ?: run { forgetSignIn(); throw AuthExpiredException() }
        try {
            login(saved.username, saved.password)
        } catch (e: LoginRejectedException) {
            // Τα αποθηκευμένα credentials δεν ισχύουν πια — τα σβήνουμε.
            forgetSignIn()
            // Only a rejection clears credentials. An `IOException` passes through and keeps them
            // for a later retry.
            throw e
        }
    }

    /** Τα αποθηκευμένα credentials, μόνο αν υπάρχει ενεργό session. */
    fun savedCredentials(): Credentials? = if (_session.value != null) credentials.load() else null

    /** Σβήνει οριστικά τα αποθηκευμένα credentials και το `signedOutAs`, ώστε το
     * login UI να εμφανίζει τη φόρμα. */
    fun forgetSignIn() {
        credentials.clear()
        _signedOutAs.value = null
        prefs.edit().remove(KEY_SIGNED_OUT_AS).apply()
    }

    /** Το session χάθηκε: καθαρίζει το local state· αν υπάρχουν αποθηκευμένα
     * credentials, κρατάει το όνομα του χρήστη στο `signedOutAs`. */
    private fun sessionLost() {
        tvSession.forget()
        // The prior session is captured before `save(null)` clears `_session`. Its name is needed
        // below.
        val priorSession = _session.value
        save(null)
        // `signedOutAs` is set only when a silent reconnect is possible. Falls back to email when
        // name is empty.
        if (priorSession != null && credentials.load() != null) {
            setSignedOutAs(priorSession.name.ifEmpty { priorSession.email })
        }
    }

    private fun setSignedOutAs(name: String?) {
        _signedOutAs.value = name
        val editor = prefs.edit()
        if (name == null) editor.remove(KEY_SIGNED_OUT_AS) else editor.putString(KEY_SIGNED_OUT_AS, name)
        editor.apply()
    }

    /**
     * Έλεγχος Premium δικαιώματος: αν το backend δεν επιβεβαιώσει ενεργό membership,
     * γίνεται logout. Σε σφάλμα δικτύου ή server δεν αλλάζει τίποτα.
     */
    suspend fun checkMembership() {
        val live = _session.value ?: return
        // Η TV session δεν είναι πια ενεργή ⇒ χάνεται το session.
        if (!tvSession.isActive(live, PLATFORM)) { sessionLost(); return }

        val response = try {
            authorized<MembershipResponse>("GET", "GetMemberships${userQuery("?")}")
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: IOException) {
            // Πρόσκαιρο σφάλμα δικτύου δεν κάνει logout· ο επόμενος έλεγχος θα δοκιμάσει ξανά.
            return
        } catch (e: Exception) {
            return
        }
        // The session is read again after the network call. It may have been cleared or refreshed
        // meanwhile, and copying `current` keeps a newer JWT.
        val current = _session.value ?: return
        // Both the list and the single `membership` field are checked. The entry with the latest
        // future end wins.
        val active = activeMembership((response.items.orEmpty() + listOfNotNull(response.membership)))
        if (active == null) {
            logout()
        } else if (current.premiumUntil != active.ends) {
            save(current.copy(premiumUntil = active.ends ?: ""))
        }
    }

    /**
     * Από πολλαπλές εγγραφές membership κρατάμε αυτή με τη μεγαλύτερη ημερομηνία λήξης
     * που είναι μετά την τρέχουσα ώρα Αθήνας· αν δεν υπάρχει, επιστρέφει null.
     */
    private fun activeMembership(items: List<Membership>): Membership? {
        // Entries whose `ends` is missing or unparseable are dropped. An end equal to the current
        // instant is treated as expired.
        val now = ZonedDateTime.now(ATHENS)
        return items.mapNotNull { membership ->
            parseApiDate(membership.ends)?.let { membership to it }
        }.filter { (_, endsAt) ->
            endsAt.isAfter(now)
        }.maxWithOrNull(compareBy { (_, endsAt) -> endsAt })?.first
    }

    /** Διαβάζει ημερομηνία του API: πρώτα ως ISO με offset (μετατροπή σε ώρα Αθήνας),
     * αλλιώς ως τοπική ώρα Αθήνας, όπου δεκτό και κενό αντί για `T`. */
    fun parseApiDate(value: String?): ZonedDateTime? {
        if (value.isNullOrBlank()) return null
        // A value with an offset is moved to the same instant in Athens time. Without an offset,
        // the value is taken as Athens wall time, and a space between date and time also parses.
        return runCatching { OffsetDateTime.parse(value).atZoneSameInstant(ATHENS) }.getOrNull()
            ?: runCatching { LocalDateTime.parse(value.replace(' ', 'T')).atZone(ATHENS) }.getOrNull()
    }

    /** Οριστικό sign-out: σβήνει τα αποθηκευμένα credentials, τερματίζει την TV session,
     * καθαρίζει το session και κάνει best-effort logout στον server. */
    suspend fun logout() {
        // Runs before `save(null)`, so no `signedOutAs` is left behind. The TV session ends even
        // without a local session.
        forgetSignIn()
        tvSession.end()
        // Χωρίς session δεν υπάρχει τίποτα να αποσυνδεθεί στον server.
        val current = _session.value ?: return
        save(null)
        runCatching {
            send("POST", "Account_Logout", json.encodeToString(RefreshRequest(current.refreshToken)), current.jwt)
        }
    }

    // ===================== Offcasts / Producers =====================

    /** GET {Base}GetOffcasts?page=&pagesize=[&producerid=]&user_uid=. */
    @Throws(IOException::class)
    suspend fun offcasts(page: Int, pageSize: Int = 24, producerCode: Int? = null): OffcastsResponse {
        val producer = producerCode?.let { "&producerid=$it" } ?: ""
        val query = "?page=$page&pagesize=$pageSize$producer${userQuery("&")}"
        return authorized("GET", "GetOffcasts$query")
    }

    /** GET {Base}GetProducers. */
    @Throws(IOException::class)
    suspend fun producers(): List<OffProducer> =
        authorized<OffProducersResponse>("GET", "GetProducers").items.orEmpty()

    // ===================== Favorites =====================

    /** GET {Base}GetFavorites?page=&pagesize=&user_uid=. */
    @Throws(IOException::class)
    suspend fun favorites(page: Int = 1, pageSize: Int = 60): FavoritesResponse {
        val query = "?page=$page&pagesize=$pageSize${userQuery("&")}"
        return authorized("GET", "GetFavorites$query")
    }

    /** POST {Base}IsItemInFavorites. */
    @Throws(IOException::class)
    suspend fun isFavorite(item: FavoriteItem): Boolean =
        authorized<FavoriteToggleResponse>("POST", "IsItemInFavorites", favoriteBody(item)).result

    /** POST {Base}ToggleFavorite· ρίχνει [IOException] αν ο server απαντήσει `result:false`. */
    suspend fun toggleFavorite(item: FavoriteItem, favUid: String?) {
        val response = authorized<FavoriteToggleResponse>("POST", "ToggleFavorite", favoriteBody(item, favUid))
        if (!response.result) throw IOException(response.message ?: "ToggleFavorite failed")
    }

    /**
     * A blank `favUid` becomes null, so the field is omitted from the JSON.
     */
    private fun favoriteBody(item: FavoriteItem, favUid: String? = null): String =
        json.encodeToString(FavoriteToggleRequest(
            favUID = favUid?.takeIf { it.isNotBlank() },
            userUID = _session.value?.userUid.orEmpty(), title = item.title, artist = item.artist,
            imageUrl = item.imageUrl.orEmpty(), fileUrl = item.fileUrl.orEmpty(), trackOrPodcast = item.kind,
        ))

    // ===================== Whispers — GetSongRequests =====================

    /** GET {Base}GetSongRequests?page=&pagesize=&user_uid=. */
    @Throws(IOException::class)
    suspend fun whispers(page: Int = 1, pageSize: Int = 50): WhisperResponse {
        val query = "?page=$page&pagesize=$pageSize${userQuery("&")}"
        return authorized("GET", "GetSongRequests$query")
    }

    /**
     * POST {Base}SendSongRequest.
     * Ρίχνει [IOException] για non-2xx ή `result:false`, με το `message` του backend.
     */
    suspend fun sendWhisper(message: String, title: String = "") {
        // Χωρίς τίτλο, το μήνυμα στέλνεται και ως τίτλος (έως 1000 χαρακτήρες).
        val safeTitle = title.ifBlank { message }.take(1000)
        // An empty uid is only a fallback. `authorized` throws first when there is no session.
        val body = json.encodeToString(WhisperRequest(_session.value?.userUid.orEmpty(), safeTitle, message))
        val resp = authorized<ApiResult>("POST", "SendSongRequest", body)
        if (!resp.result) throw IOException(resp.message?.takeIf { it.isNotBlank() } ?: "Δεν στάλθηκε. Δοκίμασε ξανά.")
    }

    /** Song request to the studio through SendSongRequest; returns the studio's answer to show. */
    suspend fun requestSong(artist: String, title: String): String {
        val song = listOf(artist, title).filter(String::isNotBlank).joinToString(" – ")
        val body = json.encodeToString(WhisperRequest(_session.value?.userUid.orEmpty(), song, "🎵 Request: $song"))
        val resp = authorized<ApiResult>("POST", "SendSongRequest", body)
        if (!resp.result) throw IOException(resp.message?.takeIf { it.isNotBlank() } ?: "Δεν στάλθηκε. Δοκίμασε ξανά.")
        return resp.message?.takeIf { it.isNotBlank() } ?: "Request sent: $song"
    }

    // ===================== Helpers =====================

    /** user_uid query param, αν το session έχει user uid. */
    private fun userQuery(prefix: String): String =
        _session.value?.userUid?.takeIf { it.isNotEmpty() }?.let { "${prefix}user_uid=$it" } ?: ""

    /**
     * Κλήση με JWT: σε 401 γίνεται refresh και μία νέα προσπάθεια. Αν το refresh
     * αποτύχει ή ξαναέρθει 401, το session χάνεται.
     */
    @Throws(IOException::class)
    private suspend inline fun <reified T> authorized(method: String, path: String, body: String? = null): T {
        var session = _session.value ?: throw AuthExpiredException()
        var (code, raw) = send(method, path, body, session.jwt)
        if (code == 401) {
            // A null here means `refresh` has already cleared the session. Only the exception is
            // left to raise.
            session = refresh(session) ?: throw AuthExpiredException()
            val retry = send(method, path, body, session.jwt)
            val retryCode = retry.first
            // A second 401 with a fresh JWT means the account itself is refused. So the session is
            // dropped instead of looping into another refresh.
            if (retryCode == 401) {
                sessionLost()
                throw AuthExpiredException()
            }
            code = retryCode
            raw = retry.second
        }
        // A 2xx with an empty body counts as a failure too, since there is nothing to decode.
        if (code !in 200..299 || raw == null) throw IOException("HTTP $code")
        return json.decodeFromString(raw)
    }

    /**
     * Refresh του JWT υπό Mutex. Επιτυχία = νέο JWT + νέο refresh token· αλλιώς
     * το session χάνεται και επιστρέφεται null.
     */
    private val refreshLock = Mutex()

    @Throws(IOException::class)
    private suspend fun refresh(stale: Session): Session? = refreshLock.withLock {
        // The check runs inside the lock. A caller that was waiting here while another refreshed
        // gets that caller's result and makes no second network call.
        val current = _session.value ?: return null
        // Άλλο request μόλις ανανέωσε το JWT που απέτυχε — μη χτυπάς ξανά.
        if (current.jwt != stale.jwt) return current
        val body = json.encodeToString(RefreshRequest(current.refreshToken))
        val (code, raw) = send("POST", "Account_RefreshToken", body, current.jwt)
        // A server fault keeps the session and only fails this call. Any other failed refresh
        // below drops the session.
        if (code >= 500) throw IOException("HTTP $code")
        val resp = raw?.let { runCatching { json.decodeFromString<RefreshResponse>(it) }.getOrNull() }
        if (resp == null || !resp.result || resp.jwtToken.isNullOrEmpty() || resp.refreshToken.isNullOrEmpty()) {
            // Ο server δεν ανανέωσε το token ⇒ το session χάνεται.
            sessionLost()
            return null
        }
        val renewed = current.copy(jwt = resp.jwtToken, refreshToken = resp.refreshToken)
        save(renewed)
        return renewed
    }

    private fun save(session: Session?) {
        // The flow is updated before the asynchronous `apply()` write. Readers see the change at
        // once.
        _session.value = session
        prefs.edit().apply {
            if (session == null) remove(KEY_SESSION) else putString(KEY_SESSION, json.encodeToString(session))
        }.apply()
    }

    // Η HTTP κλήση τρέχει σε Dispatchers.IO· επιστρέφει (HTTP code, body).
    internal suspend fun send(method: String, path: String, body: String?, jwt: String?, base: String = BASE_URL): Pair<Int, String?> =
        withContext(Dispatchers.IO) {
            val connection = URL(base + path).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                connection.setRequestProperty("Accept", "application/json")
                if (jwt != null) connection.setRequestProperty("Authorization", "Bearer $jwt")
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
                val code = connection.responseCode
                // `errorStream` can be null on error codes. The body then comes back null and
                // callers treat it as no response.
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                code to stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            } finally {
                // Runs on every path, including exceptions thrown while reading or writing.
                connection.disconnect()
            }
        }

    private val ATHENS: ZoneId = ZoneId.of("Europe/Athens")
    private const val KEY_SESSION = "session"
    private const val KEY_SIGNED_OUT_AS = "signed_out_as"
}
