/*
 * Keeps one sign-in as JSON under a single prefs key: save overwrites it, load decodes it back,
 * and clear removes it.
 */
package gr.quaratra.tv.data

import android.content.SharedPreferences
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class Credentials(val username: String, val password: String)

/** The saved sign-in, kept in the prefs it is given. */
class CredentialStore(private val prefs: SharedPreferences) {
    fun save(credentials: Credentials) =
        prefs.edit().putString(KEY, Json.encodeToString(Credentials.serializer(), credentials)).apply()

    /**
     * A missing key gives null, and so does a stored string that no longer decodes, so a bad entry
     * reads as no sign-in.
     */
    fun load(): Credentials? = prefs.getString(KEY, null)
        ?.let { runCatching { Json.decodeFromString(Credentials.serializer(), it) }.getOrNull() }

    fun clear() = prefs.edit().remove(KEY).apply()

    private companion object {
        const val KEY = "credentials"
    }
}
