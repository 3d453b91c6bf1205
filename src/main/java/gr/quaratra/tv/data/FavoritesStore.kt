package gr.quaratra.tv.data

import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object FavoritesStore {
    private const val MAX_PAGES = 20

    private val _items = MutableStateFlow<List<Favorite>?>(null)
    val items: StateFlow<List<Favorite>?> = _items.asStateFlow()

    /** Fetch all favorites pages; falls back to cached list on failure. */
    suspend fun load() {
        val result = runCatching {
            val first = OffApi.favorites(page = 1)
            val rest = buildList {
                // With totalpages 0 or 1 the range is empty and only page 1 counts; page fetches
                // stop at MAX_PAGES.
                for (p in 2..minOf(first.totalpages, MAX_PAGES)) {
                    addAll(OffApi.favorites(page = p).items.orEmpty())
                }
            }
            (first.items.orEmpty() + rest)
        }.getOrNull()
        // Any failure, including one on a later page, keeps the previous list, so null still means
        // never loaded.
        _items.value = result ?: _items.value
    }

    fun clear() { _items.value = null }

    /**
     * Toggle favorite state for [item] (on-demand catalog item).
     * If it's already favorited, removes it; if not, adds it.
     * Optimistically updates the local list; reverts and rethrows if the
     * server call fails.
     */
    suspend fun toggle(item: FavoriteItem) {
        // Taken before the optimistic write so a failed call restores exactly this list.
        val current = _items.value.orEmpty()
        val existing = current.firstOrNull { it.matches(item) }
        val optimistic = if (existing != null) {
            current.filterNot { it.matches(item) }
        } else {
            listOf(
                Favorite(
                    title = item.title,
                    artist = item.artist,
                    imageUrl = item.imageUrl,
                    fileUrl = item.fileUrl,
                    trackOrPodcast = item.kind
                )
            ) + current
        }
        // If the later load fails, this optimistic list stays in place.
        _items.value = optimistic
        try {
            OffApi.toggleFavorite(item, existing?.favUID)
        } catch (e: Exception) {
            Log.w("FavoritesStore", "toggle failed for ${item.title}", e)
            _items.value = current
            throw e
        }
        // Reconcile with server truth (picks up newly-assigned favUID, or drops
        // the removed row).
        load()
    }
}

/**
 * Does this favorites list already contain the given item?
 * Matches by metadata (title plus artist or file URL).
 */
fun List<Favorite>?.containsFavorite(item: FavoriteItem): Boolean =
    orEmpty().any { it.matches(item) }

internal fun Favorite.matches(item: FavoriteItem): Boolean {
    // Titles must match ignoring case; file URLs count only when the item has one, compared
    // exactly.
    if (title.orEmpty().equals(item.title, ignoreCase = true)) {
        if (artist.orEmpty().equals(item.artist, ignoreCase = true)) return true
        if (!item.fileUrl.isNullOrEmpty() && this.fileUrl == item.fileUrl) return true
    }
    return false
}
