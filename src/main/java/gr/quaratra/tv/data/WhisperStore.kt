package gr.quaratra.tv.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The client's message pad with the studio.
 * Replies surface inline as toasts, and land in a history. "New" marks the newest
 * reply since you visited, tracked by id.
 */
object WhisperStore {
    /**
     * Must be set by init before load, markRead or send, or the first prefs access throws.
     */
    private lateinit var prefs: SharedPreferences

    /** Sorted by id, oldest first. */
    private val _messages = MutableStateFlow<List<WhisperMessage>?>(null)
    val messages: StateFlow<List<WhisperMessage>?> = _messages.asStateFlow()

    private val _unread = MutableStateFlow(false)
    val unread: StateFlow<Boolean> = _unread.asStateFlow()

    /** A studio reply we should surface as a toast — non-null exactly once per reply. */
    private val _newReply = MutableStateFlow<WhisperMessage?>(null)
    val newReply: StateFlow<WhisperMessage?> = _newReply.asStateFlow()

    fun init(context: Context) {
        prefs = context.getSharedPreferences("whisper", Context.MODE_PRIVATE)
    }

    suspend fun load() {
        // A failed fetch returns early and keeps the previous list, unread flag and pending reply.
        val fetched = runCatching { OffApi.whispers().items }.getOrNull() ?: return

        // Visible, non-blank messages, oldest first.
        val all = fetched.filter { (it.isVisible != 0) && it.text.isNotBlank() }
            .sortedBy { it.songReqID }
        _messages.value = all

        val latestReply = all.lastOrNull { it.fromStudio }
        val latestId = latestReply?.songReqID ?: 0
        // The key is per signed-in user; -1 means this user has no stored mark yet.
        val seenId = prefs.getInt(seenKey(), -1)

        // Marking read on first load means replies that existed before then never raise a toast.
        if (seenId < 0) {
            // First look: the history starts here, nothing to alert on.
            markRead(latestId)
        } else if (latestId > seenId) {
            // notified lives only in memory and stops the same reply toasting again on each
            // reload. After a restart, a reply that is still unseen toasts once more.
            if (latestId > notified) {
                notified = latestId
                // This cannot throw: latestId > seenId >= 0 means a studio reply exists.
                _newReply.value = all.last { it.fromStudio }
            }
            _unread.value = true
        }
    }

    suspend fun send(message: String, title: String = "") {
        OffApi.sendWhisper(message, title)
        load()
    }

    /** Marks replies up to [upTo] as seen; defaults to the newest studio reply. */
    fun markRead(upTo: Int = _messages.value?.lastOrNull { it.fromStudio }?.songReqID ?: 0) {
        prefs.edit().putInt(seenKey(), upTo).apply()
        notified = maxOf(notified, upTo)
        _unread.value = false
        _newReply.value = null
    }

    fun dismissReply() { _newReply.value = null }

    fun clear() {
        // Only in-memory state is reset; the stored seen ids stay.
        notified = 0
        _messages.value = null
        _unread.value = false
        _newReply.value = null
    }

    private var notified = 0

    private fun seenKey(): String =
        "seen_${OffApi.session.value?.userUid.orEmpty()}"
}
