package gr.quaratra.tv.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

object ResumeStore {

    /** Below this we don't remember the position. */
    const val MIN_POSITION_MS = 30_000L

    /** Within the last minute counts as finished. */
    const val END_MARGIN_MS = 60_000L

    private const val PREF = "positions"
    private const val KEEP = 300 // most-recently-updated entries kept

    private val serializer = MapSerializer(String.serializer(), Resume.serializer())

    private val _entries = MutableStateFlow<Map<String, Resume>>(emptyMap())
    val entries: StateFlow<Map<String, Resume>> = _entries.asStateFlow()

    /**
     * Must be set by init before save runs; resumeAt only reads the flow.
     */
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("resume", Context.MODE_PRIVATE)
        val raw = prefs.getString(PREF, null)
        // Unreadable or corrupt stored JSON starts with an empty map instead of throwing.
        _entries.value = raw?.let { runCatching { Json.decodeFromString(serializer, it) }.getOrNull() } ?: emptyMap()
    }

    /**
     * The position to start from for [key], or `null` to play from the start
     * (no entry, or finished).
     */
    fun resumeAt(key: String): Long? {
        val r = entries.value[key] ?: return null
        return r.positionMs.takeIf { !r.finished }
    }

    /**
     * Records the current position of [key]'s [durationMs]-long title. No-op
     * with an empty key or a negative position. Positions under
     * [MIN_POSITION_MS] drop the entry instead, unless it is finished.
     */
    fun save(key: String, positionMs: Long, durationMs: Long) {
        if (key.isEmpty() || positionMs < 0) return
        val duration = durationMs.coerceAtLeast(0)
        val current = _entries.value
        val previous = current[key]
        val next = current.toMutableMap()

        // A title shorter than MIN_POSITION_MS that is marked finished is removed, not kept.
        if (positionMs < MIN_POSITION_MS) {
            // A finished entry is kept.
            if (previous?.finished == true) return
            next.remove(key)
        } else {
            // The position is capped at a known duration. With a zero duration the entry never
            // counts as finished.
            next[key] = Resume(
                positionMs = if (duration > 0) positionMs.coerceAtMost(duration) else positionMs,
                durationMs = duration,
                updatedAt = System.currentTimeMillis(),
            )
        }
        // Skips the disk write when nothing changed, such as removing a key that was never stored.
        if (next == current) return

        val trimmed = if (next.size > KEEP) {
            // Keeps the KEEP most recently updated entries. For example, with 301 entries the
            // oldest one is dropped.
            next.entries.sortedByDescending { it.value.updatedAt }
                .take(KEEP).associate { it.key to it.value }
        } else next
        _entries.value = trimmed
        prefs.edit().putString(PREF, Json.encodeToString(serializer, trimmed)).apply()
    }

    /** Saves the position at the end, so [key] never resumes. */
    fun markFinished(key: String, durationMs: Long) = save(key, durationMs, durationMs)
}
