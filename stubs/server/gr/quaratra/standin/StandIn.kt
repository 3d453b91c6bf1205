/*
 * Stand-in for the servers the app talks to, which these machines can't reach: the account API
 * (apps.station.example/stationapi/ApiV2/), the station's API (www.station.example/wp-json/mobile/v1/),
 * the update server (updates.example/tv/), the TV-session server (tv-session.station.example) and the
 * streams (hd-stream.station.example, s3.yesstreaming.net:17062, the offcasts' media). One HTTPS server
 * on 127.0.0.1 answers for all those names, which a hosts file points at this machine
 * (-Djdk.net.hosts.file), under a certificate the run trusts (build/tls.sh). Its state lives in
 * memory, seeded from seed.json beside this file; every answer is computed from that state and the
 * request. It is a sign-in service's plain stand-in: the accounts are unpaid, no membership in the seed
 * ends in the future, and nothing here makes one. Studio replies come from whoever plays the studio,
 * through [studioReply] (the start's `studio` line).
 */
package gr.quaratra.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.Deflater
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

@Serializable data class SeedMembership(val product: String, val platform: String, val starts: String, val ends: String)
@Serializable data class SeedAccount(
    val uid: String, val username: String, val password: String, val fname: String, val lname: String,
    val email: String, val memberships: List<SeedMembership>,
)
@Serializable data class SeedProducer(val id: Int, val code: Int, val name: String, val slogan: String, val bio: String, val image: String)
@Serializable data class SeedShow(val producer_id: String, val title: String, val start: String, val end: String)
@Serializable data class SeedTrack(val id: Int, val artist: String, val title: String, val minutes: Int, val image: String)
@Serializable data class SeedCue(val artist: String, val title: String, val at: Int)
@Serializable data class SeedEpisode(
    val id: Int, val producer: Int, val title: String, val days_ago: Long, val minutes: Int, val cues: List<SeedCue>,
)
@Serializable data class SeedFavorite(val title: String, val artist: String, val image: String, val kind: Int, val file: String? = null)
@Serializable data class SeedWhisper(val title: String, val message: String, val from_studio: Boolean, val minutes_ago: Long)
@Serializable data class SeedUpdate(
    val version: String, val code: Int, val date: String, val notes: List<String>, val size: Int, val sha256: String? = null,
)
@Serializable data class Seed(
    val accounts: List<SeedAccount>, val producers: List<SeedProducer>, val shows: List<SeedShow>,
    val tracks: List<SeedTrack>, val episodes: List<SeedEpisode>, val favorites: Map<String, List<SeedFavorite>>,
    val whispers: Map<String, List<SeedWhisper>>, val updates: List<SeedUpdate>,
)

class Account(val seed: SeedAccount) {
    val memberships = seed.memberships.toMutableList()
}
class Token(val uid: String, val jwt: String, val refresh: String, var expiresAt: Long, var revoked: Boolean = false)
class Fav(val favUID: String, val title: String, val artist: String, val imageUrl: String, val fileUrl: String, val kind: Int)
class Whisper(val id: Int, val uid: String, val title: String, val message: String, val fromStudio: Boolean, val at: LocalDateTime)
class TvSess(val id: String, val uid: String, val platform: String, var active: Boolean = true)

class StandIn(seedFile: File = File(System.getProperty("standin.seed", "stubs/server/seed.json"))) {
    val seed: Seed = Json.decodeFromString(Seed.serializer(), seedFile.readText())
    val accounts = seed.accounts.associate { it.username to Account(it) }
    val tokens = mutableListOf<Token>()
    var jwtLifetimeMs = 15 * 60_000L
    val favorites = seed.favorites.mapValues { (_, list) ->
        list.map { Fav(newUid(), it.title, it.artist, image(it.image), it.file ?: "", it.kind) }.toMutableList()
    }.toMutableMap()
    val whispers = mutableListOf<Whisper>()
    val tvSessions = mutableListOf<TvSess>()
    val episodes = seed.episodes.toMutableList()
    val updates = seed.updates.toMutableList()
    /** Stream names ("hd", "free") that answer as dead. */
    val deadStreams = mutableSetOf<String>()
    /** Account API calls that answer as a server fault (HTTP 500). */
    val failing = mutableSetOf<String>()
    private val json = Json { ignoreUnknownKeys = true }
    private val servers = mutableListOf<HttpsServer>()

    init {
        seed.whispers.forEach { (uid, list) ->
            list.forEach { w -> addWhisper(uid, w.title, w.message, w.from_studio, now().minusMinutes(w.minutes_ago)) }
        }
    }

    fun start(): StandIn {
        val context = sslContext()
        for (port in listOf(443, 17062)) {
            val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)
            server.httpsConfigurator = HttpsConfigurator(context)
            server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in").apply { isDaemon = true } }
            server.createContext("/") { ex ->
                try {
                    runCatching { handle(ex) }.onFailure { e -> if (e !is IOException) runCatching { respond(ex, 500, e.toString()) } }
                } finally {
                    ex.close()
                }
            }
            server.start()
            servers += server
        }
        return this
    }

    fun stop() {
        servers.forEach { it.stop(0) }
        servers.clear()
    }

    /** The studio answers [username] in Whisper. */
    @Synchronized
    fun studioReply(username: String, text: String) {
        val uid = accounts[username]?.seed?.uid ?: error("no account $username")
        addWhisper(uid, "Offradio", text, true, now())
    }

    private fun sslContext(): SSLContext {
        val store = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("standin.keystore")).use { store.load(it, PASSWORD) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, PASSWORD) }
        return SSLContext.getInstance("TLS", "SunJSSE").apply { init(keys.keyManagers, null, null) }
    }

    private fun handle(ex: HttpExchange) {
        val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        when {
            host == "apps.station.example" && path.startsWith("/stationapi/ApiV2/") ->
                account(ex, path.removePrefix("/stationapi/ApiV2/"), query, body)
            host == "www.station.example" && path.startsWith("/wp-json/mobile/v1/") ->
                station(ex, path.removePrefix("/wp-json/mobile/v1/"), query)
            host == "www.station.example" && path.startsWith("/images/") -> image(ex, path.removePrefix("/images/"))
            host == "www.station.example" && path.startsWith("/media/") -> offcastAudio(ex, path)
            host == "updates.example" && path.startsWith("/tv/") -> updates(ex, path.removePrefix("/tv/"))
            host == "tv-session.station.example" -> tvSession(ex, path.removePrefix("/"), query, body)
            host == "hd-stream.station.example" -> liveAudio(ex, "hd")
            host == "s3.yesstreaming.net" && path == "/stream" -> liveAudio(ex, "free")
            else -> respond(ex, 404, "not found")
        }
    }

    // ===================== Account API =====================

    @Synchronized
    private fun account(ex: HttpExchange, call: String, query: Map<String, String>, body: String) {
        val request = runCatching { json.parseToJsonElement(body).jsonObject }.getOrDefault(JsonObject(emptyMap()))
        fun field(name: String) = request[name]?.let { (it as? JsonPrimitive)?.content }.orEmpty()
        if (call in failing) return respond(ex, 500, "server fault")
        when (call) {
            "Account_Login" -> {
                val account = accounts[field("username")]
                if (account == null || account.seed.password != field("password")) {
                    return json(ex, buildJsonObject { put("result", false); put("message", "Wrong username or password.") })
                }
                val token = issue(account.seed.uid)
                json(ex, buildJsonObject {
                    put("result", true); put("jwt_token", token.jwt); put("refresh_token", token.refresh)
                    put("user_data", buildJsonObject {
                        put("shopperUID", account.seed.uid); put("username", account.seed.username)
                        put("fname", account.seed.fname); put("lname", account.seed.lname); put("email", account.seed.email)
                    })
                    put("user_memberships", memberships(account))
                })
            }
            "Account_RefreshToken" -> {
                val old = tokens.firstOrNull { it.refresh == field("refresh_token") && !it.revoked }
                    ?: return json(ex, buildJsonObject { put("result", false) })
                old.revoked = true
                val token = issue(old.uid)
                json(ex, buildJsonObject { put("result", true); put("jwt_token", token.jwt); put("refresh_token", token.refresh) })
            }
            "Account_Logout" -> {
                tokens.filter { it.refresh == field("refresh_token") }.forEach { it.revoked = true }
                json(ex, buildJsonObject { put("result", true) })
            }
            else -> {
                val uid = authorized(ex) ?: return respond(ex, 401, "")
                signedIn(ex, call, uid, query, request, ::field)
            }
        }
    }

    private fun signedIn(
        ex: HttpExchange, call: String, uid: String, query: Map<String, String>, request: JsonObject,
        field: (String) -> String,
    ) {
        val page = query["page"]?.toIntOrNull() ?: 1
        val size = query["pagesize"]?.toIntOrNull() ?: 20
        when (call) {
            "GetMemberships" -> json(ex, buildJsonObject { put("items", memberships(accounts.values.first { it.seed.uid == uid })) })
            "GetProducers" -> json(ex, buildJsonObject {
                put("result", true); put("items", JsonArray(seed.producers.map(::offProducer)))
            })
            "GetOffcasts" -> {
                val code = query["producerid"]?.toIntOrNull()
                val all = episodes.filter { code == null || it.producer == code }.sortedBy { it.days_ago }
                val items = paged(all, page, size)
                json(ex, buildJsonObject {
                    put("result", true); put("totalpages", pages(all.size, size))
                    put("items", JsonArray(items.map(::episode)))
                    put("producers", JsonArray(seed.producers.filter { p -> items.any { it.producer == p.code } }.map(::offProducer)))
                })
            }
            "GetFavorites" -> {
                val all = favorites[uid].orEmpty()
                json(ex, buildJsonObject {
                    put("result", true); put("totalpages", pages(all.size, size))
                    put("items", JsonArray(paged(all, page, size).map(::favorite)))
                })
            }
            "IsItemInFavorites" -> json(ex, buildJsonObject {
                put("result", favorites[uid].orEmpty().any { it.title.equals(field("title"), true) && it.artist.equals(field("artist"), true) })
            })
            "ToggleFavorite" -> {
                val list = favorites.getOrPut(uid) { mutableListOf() }
                val existing = list.firstOrNull { it.favUID == field("favUID") }
                if (existing != null) {
                    list.remove(existing)
                    json(ex, buildJsonObject { put("result", true) })
                } else {
                    val added = Fav(newUid(), field("title"), field("artist"), field("imageUrl"), field("fileUrl"), field("trackOrPodcast").toIntOrNull() ?: 1)
                    list.add(0, added)
                    json(ex, buildJsonObject { put("result", true); put("favUID", added.favUID) })
                }
            }
            "GetSongRequests" -> {
                val all = whispers.filter { it.uid == uid }.sortedByDescending { it.id }
                json(ex, buildJsonObject {
                    put("result", true); put("totalpages", pages(all.size, size))
                    put("items", JsonArray(paged(all, page, size).map(::whisper)))
                })
            }
            "SendSongRequest" -> {
                val message = field("message").trim()
                if (message.isEmpty()) return json(ex, buildJsonObject { put("result", false); put("message", "Write a message first.") })
                addWhisper(uid, field("title").ifBlank { message }, message, false, now())
                json(ex, buildJsonObject { put("result", true); put("message", "“${field("title").ifBlank { message }}” reached the studio.") })
            }
            else -> respond(ex, 404, "")
        }
    }

    private fun issue(uid: String) = Token(uid, "jwt-" + newUid(), "rt-" + newUid(), System.currentTimeMillis() + jwtLifetimeMs)
        .also { tokens += it }

    private fun authorized(ex: HttpExchange): String? {
        val jwt = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: return null
        return tokens.firstOrNull { it.jwt == jwt && !it.revoked && it.expiresAt > System.currentTimeMillis() }?.uid
    }

    private fun memberships(account: Account) = JsonArray(account.memberships.map {
        buildJsonObject { put("product", it.product); put("platform", it.platform); put("starts", it.starts); put("ends", it.ends) }
    })

    private fun offProducer(p: SeedProducer) = buildJsonObject {
        put("producerID", p.code); put("name", p.name); put("offCode", p.code); put("offId", p.id)
        put("offName", p.name); put("offAvatar", image(p.image))
    }

    private fun episode(e: SeedEpisode) = buildJsonObject {
        put("episodeID", e.id); put("title", e.title)
        put("published_date", now().minusDays(e.days_ago).withHour(10).withMinute(0).withSecond(0).withNano(0).format(SQL))
        put("episode_art", image("episode-${e.id}")); put("media_url", "https://www.station.example/media/${e.id}.wav")
        put("producer_code", e.producer.toString())
    }

    private fun favorite(f: Fav) = buildJsonObject {
        put("favUID", f.favUID); put("title", f.title); put("artist", f.artist); put("imageUrl", f.imageUrl)
        put("fileUrl", f.fileUrl); put("trackOrPodcast", f.kind)
    }

    private fun whisper(w: Whisper) = buildJsonObject {
        put("songReqID", w.id); put("songReqUID", "w-${w.id}"); put("title", w.title); put("message", w.message)
        put("isVisible", 1); put("isFromOffRadio", if (w.fromStudio) 1 else 0); put("dateIn", w.at.format(SQL))
    }

    private fun addWhisper(uid: String, title: String, message: String, fromStudio: Boolean, at: LocalDateTime) {
        whispers += Whisper((whispers.maxOfOrNull { it.id } ?: 100) + 1, uid, title, message, fromStudio, at)
    }

    // ===================== Station API =====================

    private fun station(ex: HttpExchange, call: String, query: Map<String, String>) {
        val nowEpoch = Instant.now().epochSecond
        when {
            call == "player-setup" -> json(ex, buildJsonObject {
                put("streams", buildJsonObject {
                    put("high_bitrate_aac", "https://hd-stream.station.example/"); put("low_bitrate_aac", "https://s3.yesstreaming.net:17062/stream")
                })
            })
            call == "now-playing" -> {
                val (track, start) = aired(nowEpoch).first()
                json(ex, buildJsonObject {
                    put("track", buildJsonObject {
                        put("id", track.id); put("name", track.title); put("artist", track.artist)
                        put("track_image", image(track.image)); put("time_aired", athens(start).format(ISO))
                    })
                    showAt(stationTime())?.let { (show, producer) ->
                        put("producer", buildJsonObject {
                            put("producer_name", producer?.name.orEmpty()); put("producer_image", producer?.let { image(it.image) })
                            put("show_title", show.title); put("time_start", show.start); put("time_end", show.end)
                        })
                    }
                })
            }
            call == "schedule" -> json(ex, buildJsonObject {
                put("day", LocalDate.now(ATHENS).format(DateTimeFormatter.ofPattern("EEEE dd.MM")))
                put("shows", JsonArray(seed.shows.map { show ->
                    val producer = seed.producers.firstOrNull { it.id.toString() == show.producer_id }
                    buildJsonObject {
                        put("producer", producer?.name); put("show_title", show.title); put("time_start", show.start)
                        put("time_end", show.end); put("producer_id", show.producer_id); put("image", producer?.let { image(it.image) })
                    }
                }))
            })
            call == "playlist" -> {
                val page = query["page"]?.toIntOrNull() ?: 1
                val until = query["from"]?.let { LocalDateTime.parse(it).atZone(ATHENS).toEpochSecond() }?.coerceAtMost(nowEpoch) ?: nowEpoch
                json(ex, JsonArray(aired(until).drop((page - 1) * 20).take(20).map { (track, start) ->
                    buildJsonObject {
                        put("artist", track.artist); put("title", track.title); put("track_image", image(track.image))
                        put("aired_at", start); put("aired_datetime", athens(start).format(ISO))
                    }
                }.toList()))
            }
            call.startsWith("episodes/") -> {
                val episode = episodes.firstOrNull { "episodes/${it.id}.json" == call } ?: return respond(ex, 404, "")
                val ends = episode.cues.map { it.at }.drop(1) + episode.minutes * 60
                json(ex, JsonArray(episode.cues.zip(ends).map { (cue, end) ->
                    buildJsonObject {
                        put("artist", cue.artist); put("title", cue.title); put("track_image", image("cue-${cue.title}"))
                        put("start", cue.at); put("duration", end - cue.at); put("start_mmss", "%02d:%02d".format(cue.at / 60, cue.at % 60))
                    }
                }))
            }
            call == "producers" -> json(ex, JsonArray(seed.producers.map { p ->
                buildJsonObject { put("id", p.id); put("name", p.name); put("image", image(p.image)); put("slogan", p.slogan); put("bio", p.bio) }
            }))
            else -> respond(ex, 404, "")
        }
    }

    /** The tracks aired up to [until], newest first: the seed's tracks on a loop since the start of 2026. */
    private fun aired(until: Long): Sequence<Pair<SeedTrack, Long>> {
        val lengths = seed.tracks.map { it.minutes * 60L }
        val loop = lengths.sum()
        val offset = (until - EPOCH) % loop
        var index = 0
        var into = offset
        while (into >= lengths[index]) { into -= lengths[index]; index++ }
        return generateSequence(index to until - into) { (i, s) ->
            val previous = (i - 1 + lengths.size) % lengths.size
            previous to s - lengths[previous]
        }.map { (i, s) -> seed.tracks[i] to s }
    }

    private fun showAt(time: String) = seed.shows.firstOrNull { time >= it.start && time < (if (it.end == "00:00") "24:00" else it.end) }
        ?.let { show -> show to seed.producers.firstOrNull { it.id.toString() == show.producer_id } }

    // ===================== Updates and TV sessions =====================

    private fun updates(ex: HttpExchange, path: String) {
        if (path == "versions.json") {
            return json(ex, JsonArray(updates.sortedByDescending { it.code }.map { u ->
                val apk = apk(u)
                buildJsonObject {
                    put("version", u.version); put("code", u.code); put("date", u.date); put("size", apk.size)
                    put("sha256", u.sha256 ?: MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })
                    put("file", "offradio-tv-${u.version}.apk"); put("notes", JsonArray(u.notes.map(::JsonPrimitive)))
                }
            }))
        }
        val update = updates.firstOrNull { path == "offradio-tv-${it.version}.apk" } ?: return respond(ex, 404, "")
        respond(ex, 200, apk(update), "application/vnd.android.package-archive")
    }

    /** The build's bytes: made from its version, so its size and SHA-256 are its own. */
    private fun apk(u: SeedUpdate): ByteArray {
        val out = ByteArray(u.size)
        var block = MessageDigest.getInstance("SHA-256").digest(u.version.toByteArray())
        for (i in out.indices) {
            if (i % 32 == 0 && i > 0) block = MessageDigest.getInstance("SHA-256").digest(block)
            out[i] = block[i % 32]
        }
        return out
    }

    @Synchronized
    private fun tvSession(ex: HttpExchange, path: String, query: Map<String, String>, body: String) {
        val id = path.removePrefix("sessions/")
        when {
            ex.requestMethod == "POST" && path == "sessions" -> {
                val request = json.parseToJsonElement(body).jsonObject
                val jwt = request["jwt"]?.jsonPrimitive?.content
                val token = tokens.firstOrNull { it.jwt == jwt && !it.revoked } ?: return respond(ex, 401, "")
                val platform = request["platform"]?.jsonPrimitive?.content.orEmpty()
                // A newer registration of the same account ends the older ones.
                tvSessions.filter { it.uid == token.uid }.forEach { it.active = false }
                val session = TvSess("tv-" + newUid(), token.uid, platform).also { tvSessions += it }
                json(ex, buildJsonObject { put("id", session.id); put("active", true) })
            }
            ex.requestMethod == "GET" -> {
                val session = tvSessions.firstOrNull { it.id == id && (query["user_uid"] == null || it.uid == query["user_uid"]) }
                    ?: return respond(ex, 404, "")
                json(ex, buildJsonObject { put("id", session.id); put("active", session.active) })
            }
            ex.requestMethod == "DELETE" -> {
                tvSessions.filter { it.id == id }.forEach { it.active = false }
                json(ex, buildJsonObject { put("result", true) })
            }
            else -> respond(ex, 404, "")
        }
    }

    // ===================== Streams and images =====================

    /** A live stream: PCM WAV, without end, a tone that rises a little each second. */
    private fun liveAudio(ex: HttpExchange, name: String) {
        if (name in deadStreams) return respond(ex, 503, "stream down")
        ex.responseHeaders.add("Content-Type", "audio/wav")
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        out.write(wavHeader(0x7FFF0000))
        var second = 0
        while (true) {
            out.write(tone(330.0 + (second++ % 12) * 20.0))
            out.flush()
        }
    }

    /** An offcast: a few minutes of PCM WAV, with byte ranges for seeking. */
    private fun offcastAudio(ex: HttpExchange, path: String) {
        val episode = episodes.firstOrNull { path == "/media/${it.id}.wav" } ?: return respond(ex, 404, "")
        val seconds = episode.minutes * 60
        val total = 44L + seconds * RATE * 2L
        val from = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toLongOrNull() ?: 0L
        ex.responseHeaders.add("Content-Type", "audio/wav")
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        if (from > 0) ex.responseHeaders.add("Content-Range", "bytes $from-${total - 1}/$total")
        ex.sendResponseHeaders(if (from > 0) 206 else 200, total - from)
        val out = ex.responseBody
        val header = wavHeader(seconds * RATE * 2)
        var position = from
        if (position < 44) { out.write(header, position.toInt(), 44 - position.toInt()); position = 44 }
        while (position < total) {
            val second = ((position - 44) / (RATE * 2)).toInt()
            val chunk = tone(220.0 + (episode.id % 7) * 30.0 + (second % 8) * 15.0)
            val into = ((position - 44) % (RATE * 2)).toInt()
            val length = minOf(chunk.size - into, (total - position).toInt())
            out.write(chunk, into, length)
            position += length
        }
    }

    private fun wavHeader(dataBytes: Int): ByteArray {
        val b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + dataBytes).put("WAVE".toByteArray())
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(RATE).putInt(RATE * 2).putShort(2).putShort(16)
        b.put("data".toByteArray()).putInt(dataBytes)
        return b.array()
    }

    /** One second of 16-bit mono PCM at [hz]. */
    private fun tone(hz: Double): ByteArray {
        val out = java.nio.ByteBuffer.allocate(RATE * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until RATE) out.putShort((sin(2 * PI * hz * i / RATE) * 6000).toInt().toShort())
        return out.array()
    }

    /** A placeholder picture: one solid square in a colour made from its name; "missing…" names don't exist. */
    private fun image(ex: HttpExchange, file: String) {
        val name = file.removeSuffix(".png")
        if (name.startsWith("missing")) return respond(ex, 404, "")
        val rgb = name.hashCode()
        respond(ex, 200, png(64, (rgb shr 16) and 0xff, (rgb shr 8) and 0xff, rgb and 0xff), "image/png")
    }

    private fun png(size: Int, r: Int, g: Int, b: Int): ByteArray {
        val raw = ByteArrayOutputStream()
        repeat(size) { raw.write(0); repeat(size) { raw.write(r); raw.write(g); raw.write(b) } }
        val deflater = Deflater().apply { setInput(raw.toByteArray()); finish() }
        val packed = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (!deflater.finished()) packed.write(buffer, 0, deflater.deflate(buffer))
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        fun chunk(type: String, data: ByteArray) {
            val crc = CRC32().apply { update(type.toByteArray()); update(data) }
            out.write(java.nio.ByteBuffer.allocate(4).putInt(data.size).array())
            out.write(type.toByteArray()); out.write(data)
            out.write(java.nio.ByteBuffer.allocate(4).putInt(crc.value.toInt()).array())
        }
        chunk("IHDR", java.nio.ByteBuffer.allocate(13).putInt(size).putInt(size).put(8).put(2).put(0).put(0).put(0).array())
        chunk("IDAT", packed.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    // ===================== Helpers =====================

    private fun json(ex: HttpExchange, body: JsonElement) =
        respond(ex, 200, body.toString().toByteArray(), "application/json; charset=utf-8")

    private fun respond(ex: HttpExchange, code: Int, text: String) = respond(ex, code, text.toByteArray(), "text/plain")

    private fun respond(ex: HttpExchange, code: Int, body: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.write(body)
    }

    private fun <T> paged(all: List<T>, page: Int, size: Int) = all.drop((page - 1) * size).take(size)
    private fun pages(count: Int, size: Int) = (count + size - 1) / size

    companion object {
        private val PASSWORD = "changeit".toCharArray()
        private const val RATE = 8000
        val ATHENS: ZoneId = ZoneId.of("Europe/Athens")
        private val EPOCH = LocalDateTime.of(2026, 1, 1, 0, 0).atZone(ATHENS).toEpochSecond()
        private val SQL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        private val ISO = DateTimeFormatter.ISO_OFFSET_DATE_TIME
        fun image(name: String) = "https://www.station.example/images/$name.png"
        fun now(): LocalDateTime = LocalDateTime.now(ATHENS)
        fun athens(epoch: Long): ZonedDateTime = Instant.ofEpochSecond(epoch).atZone(ATHENS)
        fun stationTime(): String = now().format(DateTimeFormatter.ofPattern("HH:mm"))
        private fun newUid() = UUID.randomUUID().toString().take(12)

        /** Runs the stand-in on its own: `studio USER TEXT` lines on standard input answer in Whisper. */
        @JvmStatic
        fun main(args: Array<String>) {
            val standIn = StandIn().start()
            println("Stand-in servers up on 127.0.0.1:443 and :17062")
            generateSequence(::readLine).forEach { line ->
                val parts = line.split(' ', limit = 3)
                if (parts.size == 3 && parts[0] == "studio") runCatching { standIn.studioReply(parts[1], parts[2]) }.onFailure { println(it.message) }
            }
        }
    }
}
