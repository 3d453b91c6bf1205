package gr.quaratra.tv.data

import android.content.SharedPreferences
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The TV session: each sign-in registers this TV with the TV-session server, which ends it when
 * the same account registers elsewhere. Its id is kept in the prefs it is given.
 */
class TvSession(private val prefs: SharedPreferences) {

    @Serializable
    private data class Registration(val jwt: String, val userUid: String, val platform: String)

    @Serializable
    private data class Status(val id: String = "", val active: Boolean = false)

    private val json = Json { ignoreUnknownKeys = true }

    /** Completes even when the screen that signed in goes away with the sign-in. */
    suspend fun register(jwt: String, userUid: String, platform: String) = withContext(NonCancellable) {
        val body = json.encodeToString(Registration.serializer(), Registration(jwt, userUid, platform))
        val (code, raw) = send("POST", "sessions", body)
        if (code !in 200..299 || raw == null) error("HTTP $code")
        prefs.edit().putString(KEY, json.decodeFromString(Status.serializer(), raw).id).apply()
    }

    /** False only when the server says this TV's session has ended; a failed call changes nothing. */
    suspend fun isActive(session: Session, platform: String): Boolean {
        val id = prefs.getString(KEY, null) ?: return true
        val (code, raw) = runCatching { send("GET", "sessions/$id?platform=$platform&user_uid=${session.userUid}", null) }
            .getOrElse { return true }
        if (code == 404) return false
        if (code !in 200..299 || raw == null) return true
        return runCatching { json.decodeFromString(Status.serializer(), raw).active }.getOrDefault(true)
    }

    suspend fun end() {
        val id = prefs.getString(KEY, null) ?: return
        forget()
        runCatching { send("DELETE", "sessions/$id", null) }
    }

    fun forget() = prefs.edit().remove(KEY).apply()

    private suspend fun send(method: String, path: String, body: String?) = OffApi.send(method, path, body, null, BASE_URL)

    private companion object {
        const val BASE_URL = "https://tv-session.station.example/"
        const val KEY = "tv_session"
    }
}
