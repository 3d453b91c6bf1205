/*
 * Shows the saved favourites as a five-column grid of songs and offcasts. FavouritesScreen asks
 * FavoritesStore to load once and then keeps a local bank that only grows. Entries newly seen in
 * the store's flow are appended to the bank. Un-favourited entries stay on screen with their heart
 * cleared, so they can be re-added. Pressing a song toggles its favourite state and holding it
 * opens the request dialog, which can hand over to the find dialog; pressing an offcast plays it
 * through onPlay.
 */
package gr.quaratra.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Icon
import androidx.tv.material3.Text

import gr.quaratra.tv.OnDemand
import gr.quaratra.tv.data.Favorite
import gr.quaratra.tv.data.FavoriteItem
import gr.quaratra.tv.data.FavoritesStore
import gr.quaratra.tv.data.containsFavorite
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shared width for both song and offcast cards so the two tabs line up in the same five columns.
 */
private val GridCardSize = 140.dp

@Composable
fun FavouritesScreen(onPlay: (OnDemand) -> Unit) {
    val favorites by FavoritesStore.items.collectAsState()
    // Null means the store has not delivered yet; a list means everything shown so far, including
    // entries later removed from the store.
    val songsBankRef = remember { mutableStateOf<List<Favorite>?>(null) }
    // Defaults to Songs; it only matters when both kinds exist, as activeOffcasts ignores it
    // otherwise.
    val selectedTabState = remember { mutableStateOf(FavouritesTab.Songs) }
    // A non-null value shows the request dialog for that favourite; finding does the same for the
    // find dialog.
    val requesting = remember { mutableStateOf<Favorite?>(null) }
    val finding = remember { mutableStateOf<Favorite?>(null) }
    val coroutineScope = rememberCoroutineScope()

    // Keyed on Unit, so the load is requested once each time the screen enters composition.
    LaunchedEffect(Unit) { FavoritesStore.load() }

    // Append newly favourited entries, keeping the ones already shown.
    LaunchedEffect(favorites) {
        // While the store is still null the bank stays null, which keeps the "Loading" message up.
        val loaded = favorites ?: return@LaunchedEffect
        val existing = songsBankRef.value ?: emptyList()
        // Entries match on title and artist only, and existing is never filtered. For example, if
        // the store drops song A and adds song B, the bank [A] becomes [A, B].
        val additions =
            loaded.filter { fav -> existing.none { it.title == fav.title && it.artist == fav.artist } }
        songsBankRef.value = existing + additions
    }

    val bank = songsBankRef.value
    // Null and empty share this branch but show different text: null means loading, and empty
    // means a load with nothing saved.
    if (bank.isNullOrEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                if (bank == null) "Loading favourites…"
                else "No favourites yet.\nPress a song in the playlist, or ♥ on what's playing.",
                color = OffMuted,
                style = OffType.heading,
                textAlign = TextAlign.Center,
            )
        }
        // Returning here also skips the dialogs, so they can only open once there is a grid.
        return
    }

    val offcasts = bank.filter { it.isOffcast }
    val songs = bank.filter { !it.isOffcast }
    val showTabs = songs.isNotEmpty() && offcasts.isNotEmpty()
    // With both kinds present this follows the chosen tab. Otherwise it is true only when there
    // are offcasts and no songs. For example, 3 songs and 0 offcasts gives false even if Offcasts
    // was selected earlier.
    val activeOffcasts = if (showTabs) selectedTabState.value == FavouritesTab.Offcasts else offcasts.isNotEmpty() && songs.isEmpty()
    // Counts only entries still in the store, so un-hearting a song lowers the chip count while
    // its card stays in the grid.
    val songsCount = songs.count { favorites.containsFavorite(it.asItem()) }
    val offcastsCount = offcasts.count { favorites.containsFavorite(it.asItem()) }

    // "Find on Spotify" in the request dialog opens the find dialog for the same song.
    RequestFrom(requesting.value,
        onFind = { finding.value = requesting.value; requesting.value = null },
        onDismiss = { requesting.value = null })
    // The find dialog's dismiss callback clears finding, which removes the dialog on the next
    // composition.
    finding.value.let { song ->
        if (song != null) FindDialog(song.artist.orEmpty(), song.title.orEmpty()) { finding.value = null }
    }

    LazyVerticalGrid(
        columns = GridCells.Fixed(5),
        contentPadding = PaddingValues(start = 6.dp, top = 6.dp, end = 6.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        // The header and tabs each take a full row, so the cards start on the row below them.
        item(key = "title", span = { GridItemSpan(maxLineSpan) }) {
            FavouritesHeader(songs, activeOffcasts)
        }
        item(key = "tabs", span = { GridItemSpan(maxLineSpan) }) {
            FavouritesTabs(activeOffcasts, showTabs, offcastsCount, songsCount, selectedTabState)
        }
        if (!activeOffcasts) {
            // The "s-" and "o-" prefixes keep song keys apart from offcast keys.
            items(songs, key = { "s-${it.title}-${it.artist}" }) { favorite ->
                FavouriteSongItem(favorite = favorite, coroutineScope, favorites, requesting)
            }
        } else {
            items(
                offcasts,
                key = { "o-${it.title}-${it.fileUrl}" }
            ) { favorite ->
                OffcastItem(favorite = favorite, onPlay, favorites)
            }
        }
    }
}

@Composable
private fun RequestFrom(favorite: Favorite?, onFind: () -> Unit, onDismiss: () -> Unit) {
    if (favorite != null) {
        // A missing artist or title is passed to the dialog as an empty string.
        val artist = favorite.artist ?: ""
        val title = favorite.title ?: ""
        RequestSongDialog(artist, title, onDismiss, onFind)
    }
}

/**
 * The kind is PODCAST for offcasts and TRACK for everything else. A null title or artist becomes an
 * empty string.
 */
fun Favorite.asItem(): FavoriteItem {
    return FavoriteItem(
        this.title ?: "",
        this.artist ?: "",
        this.imageUrl,
        this.fileUrl,
        if (this.isOffcast) FavoriteItem.PODCAST else FavoriteItem.TRACK
    )
}

/**
 * Pill-shaped hint: holding OK on a song requests it from the studio or finds it on
 * streaming services.
 */
@Composable
private fun RequestHint(modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .border(2.dp, OffRed, RoundedCornerShape(50))
            .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(50))
            .padding(start = 6.dp, top = 6.dp, end = 18.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(
            imageVector = OffIcons.Chat, contentDescription = null,
            modifier = Modifier
                .size(34.dp)
                .background(OffRed, CircleShape)
                .padding(7.dp),
            tint = Color.White,
        )
        Text(
            "Hold OK on a song to request it from the studio, or to find it on Spotify, Apple Music…",
            color = Color.White,
            style = OffType.heading,
        )
    }
}

@Composable
private fun FavouritesHeader(songs: List<Favorite>, activeOffcasts: Boolean) {
    Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.CenterVertically) {
        Caps("Favourites", OffType.title)
        // The hold-OK hint only makes sense for songs, so it is hidden on the offcast view and
        // when there are no songs.
        if (!activeOffcasts && songs.isNotEmpty()) RequestHint()
    }
}

@Composable
private fun FavouritesTabs(
    activeOffcasts: Boolean,
    showTabs: Boolean,
    offcastsCount: Int,
    songsCount: Int,
    selectedTabState: MutableState<FavouritesTab>,
) {
    // With only one kind of favourite there is nothing to switch between, so no chips are drawn.
    if (!showTabs) return
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Each chip shows the number of entries still favourited; the selected chip is the one
        // matching activeOffcasts.
        OffChip("Songs · $songsCount", !activeOffcasts, { selectedTabState.value = FavouritesTab.Songs })
        OffChip("Offcasts · $offcastsCount", activeOffcasts, { selectedTabState.value = FavouritesTab.Offcasts })
    }
}

/** Press = ♥, hold = request it or find it on. */
@Composable
private fun FavouriteSongItem(
    favorite: Favorite,
    scope: CoroutineScope,
    favorites: List<Favorite>?,
    requesting: MutableState<Favorite?>,
) {
    val item = favorite.asItem()
    // The heart reflects the live store rather than the bank. toggleFavorite runs in the screen's
    // coroutine scope, and the store's next emission updates this card in place.
    TrackCard(
        favorite.imageUrl, "", favorite.artist.orEmpty(), favorite.title.orEmpty(),
        favorites.containsFavorite(item),
        onClick = { scope.launch { toggleFavorite(item) } },
        width = GridCardSize,
        onLongClick = { requesting.value = favorite },
    )
}

/** Press plays the favourite offcast. */
@Composable
private fun OffcastItem(favorite: Favorite, onPlay: (OnDemand) -> Unit, favorites: List<Favorite>?) {
    val item = favorite.asItem()
    OffcastCard(
        image = favorite.imageUrl,
        date = "",
        producer = favorite.artist.orEmpty(),
        title = favorite.title.orEmpty(),
        selected = favorites.containsFavorite(item),
        onClick = {
            val url = favorite.fileUrl
            if (favorite.isPlayable && url != null) {
                // The title and artist come from item, so they are already non-null. The press
                // does nothing unless the favourite is playable and has a file URL.
                onPlay(OnDemand(item.title, item.artist, favorite.imageUrl, url))
            }
        },
        width = GridCardSize,
        resumeId = favorite.fileUrl,
    )
}
