/*
 * Fetches JSON from a mobile REST endpoint and decodes it into model types. Every public call goes
 * through the private generic get, which runs on the IO dispatcher, rejects non-2xx statuses,
 * decodes the body, and logs and rethrows any failure. latestPlaylist polls the first playlist
 * page until its head matches the airing track.
 */
package gr.quaratra.tv.data

import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

object OffradioApi {
    private const val BASE_URL = "https://www.station.example/wp-json/mobile/v1/"

    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
        explicitNulls = false
    }

    suspend fun playerSetup(): PlayerSetup = get("player-setup")

    suspend fun nowPlaying(): NowPlaying = get("now-playing")

    suspend fun schedule(): Schedule = get("schedule")

    suspend fun playlist(page: Int = 1, from: String? = null): List<PlaylistTrack> {
        // The from value is URL-encoded and appended only when non-null, so playlist() requests
        // "playlist?page=1".
        val fromParam = from?.let { "&from=" + URLEncoder.encode(it, "UTF-8") }.orEmpty()
        return get("playlist?page=$page$fromParam")
    }

    /** First page of the playlist, refetched until its head matches [airing]. */
    suspend fun latestPlaylist(airing: Track?): List<PlaylistTrack>? {
        val attempts = 6 // up to ~50 s
        var latest: List<PlaylistTrack>? = null
        repeat(attempts) { i ->
            if (i > 0) delay(10_000)
            // A failed fetch keeps the previous page, so the method returns the last successful
            // page even if no head ever matches, or null if every attempt fails.
            val fetched = runCatching { playlist() }.getOrNull()
            if (fetched != null) latest = fetched
            val headIsAiring =
                airing == null || airing.name.isBlank() || latest?.firstOrNull()?.isSameSong(airing) == true
            if (headIsAiring) return latest
        }
        return latest
    }

    /** Recorded cues for a past episode. */
    suspend fun episodeCues(episodeId: Int): List<Cue> = get("episodes/$episodeId.json")

    suspend fun producers(): List<Producer> =
        get<List<Producer>>("producers").asReversed()

    private suspend inline fun <reified T> get(path: String): T = withContext(Dispatchers.IO) {
        val connection = (URL(BASE_URL + path).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 15_000
            useCaches = false
        }
        try {
            // The IOException is caught below, logged and rethrown like any decode error.
            if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode}")
            json.decodeFromString<T>(connection.inputStream.bufferedReader().use { it.readText() })
        } catch (error: Exception) {
            Log.w("OffradioApi", "GET $path failed", error)
            throw error
        } finally {
            // Runs on success and on failure.
            connection.disconnect()
        }
    }
}
