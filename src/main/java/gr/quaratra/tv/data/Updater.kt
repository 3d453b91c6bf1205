/*
 * Keeps one process-wide update state that the UI observes through a StateFlow, moving it through
 * Checking, Downloading, Ready or Error. init must run first, because setAuto, check and download
 * use the preferences and cache directory it sets up. check reads the manifest and keeps its first
 * entry if that entry is newer than the installed build, then calls download when auto is on.
 * download streams the build into the cache while hashing it, and records the file only after it
 * passes the size and hash checks. install then passes that file to the package installer, once
 * canInstall and allowInstalls have let the user grant permission.
 */
package gr.quaratra.tv.data

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import gr.quaratra.tv.BuildConfig
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Checks for a newer build, downloads it, verifies it against the SHA-256 from
 * the manifest and hands it to the system installer.
 */
object Updater {

    /**
     * Both the manifest and each build file named in it are fetched relative to this base.
     */
    private const val BASE = "https://updates.example/tv/"
    private const val PREF_AUTO = "auto_update"

    /**
     * One manifest entry. code is compared with VERSION_CODE, file is appended to BASE, and size
     * and sha256 are only checked when they are non-zero and non-empty, which is what their
     * defaults give when the manifest leaves them out.
     */
    @Serializable
    data class Version(
        val version: String,
        val code: Int,
        val date: String = "",
        val size: Long = 0,
        val sha256: String = "",
        val file: String,
        val notes: List<String> = emptyList(),
    )

    enum class Status { Idle, Checking, Downloading, Ready, Error }

    /**
     * progress runs from 0 to 1, and error holds a message meant for the user.
     */
    data class State(
        val enabled: Boolean = true,
        val current: String = BuildConfig.VERSION_NAME,
        val auto: Boolean = true,
        val status: Status = Status.Idle,
        val available: Version? = null,
        val progress: Float = 0f,
        val error: String? = null,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /** Only one download at a time. */
    private val lock = Mutex()
    /**
     * Lets the manifest carry fields that Version does not declare without failing to decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private lateinit var prefs: SharedPreferences
    private lateinit var dir: File
    /**
     * Set only after a download passes its checks; install does nothing while this is null.
     */
    private var downloaded: File? = null

    fun init(context: Context) {
        prefs = context.getSharedPreferences("updates", Context.MODE_PRIVATE)
        dir = File(context.cacheDir, "updates")
        // Drop downloads left over from the last session.
        dir.deleteRecursively()
        // Restores the saved auto flag, which reads as true if it was never saved.
        _state.update { it.copy(auto = prefs.getBoolean(PREF_AUTO, true)) }
    }

    fun setAuto(auto: Boolean) {
        prefs.edit().putBoolean(PREF_AUTO, auto).apply()
        _state.update { it.copy(auto = auto) }
    }

    /** Checks the server and, on auto, downloads the new build in the background. */
    suspend fun check() {
        // Skips checking during or after a download, so neither the available build nor the
        // downloaded file is replaced.
        if (_state.value.status == Status.Downloading || _state.value.status == Status.Ready) return
        _state.update { it.copy(status = Status.Checking, error = null) }
        val version = runCatching {
            withContext(Dispatchers.IO) {
                json.decodeFromString<List<Version>>(fetchText(BASE + "versions.json"))
                    .firstOrNull()
            }
        }.getOrElse {
            // A failed check goes back to Idle if a build was already found, and to Error
            // otherwise; the message is set in both cases.
            _state.update { s ->
                s.copy(
                    status = if (s.available != null) Status.Idle else Status.Error,
                    error = "Couldn't check for updates.",
                )
            }
            return
        }
        // An empty manifest, or a first entry that is not newer (for example code 12 against an
        // installed 12), clears available.
        if (version == null || version.code <= BuildConfig.VERSION_CODE) {
            _state.update { it.copy(status = Status.Idle, available = null) }
            return
        }
        _state.update { it.copy(status = Status.Idle, available = version, progress = 0f) }
        // When auto is on, check suspends until the download finishes.
        if (_state.value.auto) download()
    }

    /** Downloads and verifies the available build. */
    suspend fun download(): Unit = lock.withLock {
        val version = _state.value.available ?: return
        // This is checked inside the lock, so a second caller waiting on it returns once the first
        // download has succeeded.
        if (_state.value.status == Status.Ready) return
        _state.update { it.copy(status = Status.Downloading, progress = 0f, error = null) }
        runCatching {
            withContext(Dispatchers.IO) {
                dir.mkdirs()
                val file = File(dir, "offradio-tv-${version.version}.apk")
                val url = URL(BASE + version.file)
                val connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = 15_000
                connection.readTimeout = 30_000
                // The file is hashed while it streams, so it is never read a second time.
                val digest = MessageDigest.getInstance("SHA-256")
                var received = 0L
                var reported = 0L
                try {
                    connection.inputStream.use { input ->
                        file.outputStream().use { output ->
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                output.write(buffer, 0, read)
                                digest.update(buffer, 0, read)
                                received += read
                                // Report progress at most every quarter megabyte.
                                if (version.size > 0 && received - reported > 256 * 1024) {
                                    reported = received
                                    _state.update {
                                        it.copy(progress = (received.toFloat() / version.size).coerceAtMost(0.99f))
                                    }
                                }
                            }
                        }
                    }
                } finally {
                    // Runs even when a read throws, so the connection is never left open.
                    connection.disconnect()
                }
                // These two checks are skipped when the manifest omits size or sha256.
                if (version.size > 0 && received != version.size) {
                    error("incomplete download")
                }
                // Gives 64 lowercase hex characters, compared case-sensitively with the manifest
                // value.
                val hash = digest.digest().joinToString("") { "%02x".format(it) }
                if (version.sha256.isNotEmpty() && hash != version.sha256) {
                    error("the file is damaged")
                }
                file
            }
        }.onSuccess {
            downloaded = it
            _state.update { s -> s.copy(status = Status.Ready, progress = 1f) }
        }.onFailure {
            // Any failure removes the whole cache directory, including a partly written file.
            dir.deleteRecursively()
            _state.update { s ->
                s.copy(status = Status.Error, error = "The update didn't download (${it.message}). Try again.")
            }
        }
    }

    /** Whether Android lets this app hand a package to the installer. */
    fun canInstall(context: Context): Boolean = context.packageManager.canRequestPackageInstalls()

    /** Opens the system page where "Install unknown apps" is granted for us. */
    fun allowInstalls(context: Context) {
        context.startActivity(
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /** Hands the downloaded build to the package installer. */
    fun install(context: Context) {
        val file = downloaded ?: return
        // The authority has to match a FileProvider the app declares. The read grant below is what
        // lets the installer open this private cache file.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", file)
        context.startActivity(
            Intent(Intent.ACTION_INSTALL_PACKAGE, uri)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }

    private fun fetchText(url: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 15_000
        // Asks the connection not to answer from a cache, so each check reads the current
        // manifest.
        connection.useCaches = false
        return try {
            // A non-200 response throws, so check reports a failure instead of trying to parse an
            // error body.
            if (connection.responseCode != 200) error("HTTP ${connection.responseCode}")
            connection.inputStream.use { it.bufferedReader().readText() }
        } finally {
            connection.disconnect()
        }
    }
}
