/*
 * Shows the tracks aired on one of the last seven days and pages them in from OffradioApi through
 * the top-level loadMore, which reads and writes the screen's remembered state holders. Picking a
 * day clears the list and loads its first page. Scrolling near the end asks for another page. A
 * change in the now-playing track id adds newly aired tracks to the top when today is shown.
 * Pressing a row toggles it in FavoritesStore, and holding it opens FindDialog.
 */
package gr.quaratra.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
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
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import gr.quaratra.tv.RadioViewModel
import gr.quaratra.tv.data.FavoriteItem
import gr.quaratra.tv.data.FavoritesStore
import gr.quaratra.tv.data.containsFavorite
import gr.quaratra.tv.data.OffradioApi
import gr.quaratra.tv.data.PlaylistTrack
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

@Composable
fun PlaylistScreen(radio: RadioViewModel) {
    val meta by radio.nowPlaying.collectAsState()
    val favs by FavoritesStore.items.collectAsState()
    // Remembered with no key, so the date is fixed for as long as the screen stays composed, even
    // across midnight.
    val today = remember { LocalDate.now(ZoneId.of("Europe/Athens")) }
    // Seven entries newest first: today, then one to six days earlier.
    val days = remember(today) { (0L..6L).map { today.minusDays(it) } }
    // The holders are kept as MutableState objects, not only as delegates, so the top-level
    // loadMore can read and change them.
    val dayState = remember { mutableStateOf(today) }
    var day by dayState
    val tracksState = remember { mutableStateOf<List<PlaylistTrack>>(emptyList()) }
    var tracks by tracksState
    val pageState = remember { mutableStateOf(0) }
    var page by pageState
    val loadingState = remember { mutableStateOf(false) }
    val loading by loadingState
    val exhaustedState = remember { mutableStateOf(false) }
    var exhausted by exhaustedState
    val listState = rememberLazyListState()

    suspend fun loadMore() = loadMore(today, loadingState, exhaustedState, dayState, pageState, tracksState)

    // Exhausted must be cleared before loadMore runs, or its guard would return at once and the
    // new day would stay empty.
    LaunchedEffect(day) {
        tracks = emptyList(); page = 0; exhausted = false; loadMore()
    }

    // Splice the just-aired track into "today" so the timeline stays live.
    val liveId = meta?.track?.id
    LaunchedEffect(liveId) {
        // Splicing only happens on today and only once at least one page has loaded, so it does
        // not run ahead of the first load.
        if (day != today || page <= 0) return@LaunchedEffect
        val latest = OffradioApi.latestPlaylist(meta?.track) ?: emptyList()
        val seen = tracks.map { it.key }.toSet()
        // Tracks already listed are dropped by key, because the LazyColumn below needs unique
        // keys. Only tracks whose airedDatetime starts with today's ISO date text are kept.
        val onDay = latest.filter { it.key !in seen && it.airedDatetime?.startsWith(today.toString()) == true }
        // Read before prepending, so the list scrolls up to show new tracks only if the user was
        // already at the top.
        val atTop = listState.firstVisibleItemIndex == 0
        tracks = onDay + tracks
        if (onDay.isNotEmpty() && atTop) listState.scrollToItem(0)
    }

    LaunchedEffect(listState, day) {
        // Emits the index of the last visible row. With 20 tracks and row 17 visible, 17 >= 17
        // triggers a load. With no rows the index is 0, which also triggers a load, and loadMore's
        // own guard stops repeats. Keyed on day, so collection restarts for each day.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .collect { last -> if (last >= tracks.size - 3) loadMore() }
    }

    // The track whose FindDialog is open; null means no dialog.
    var finding by remember { mutableStateOf<PlaylistTrack?>(null) }
    val scope = rememberCoroutineScope()

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            Caps(when (day) { today -> "Today"; today.minusDays(1) -> "Yesterday"; else -> "Playlist" },
                style = OffType.title)
            Caps(day.format(DateTimeFormatter.ofPattern("EEE dd MMM", Locale.ENGLISH)),
                style = OffType.eyebrow, modifier = Modifier.padding(bottom = 6.dp))
            Text("Press = ♥ · Hold = find it on Spotify, Apple Music…", color = OffMuted,
                style = OffType.label, modifier = Modifier.padding(bottom = 4.dp))
        }

        // Day strip — 7 days back, newest first.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp),
            contentPadding = PaddingValues(horizontal = 4.dp, vertical = 4.dp)) {
            items(days, key = { it.toString() }) { d ->
                DayChip(d, today, d == day) { day = d }
            }
        }

        Panel(Modifier.fillMaxSize(), padding = 8.dp) {
            // The message depends on whether a load is in flight, so an empty day is not reported
            // while its first page is still coming.
            if (tracks.isEmpty()) Text(if (loading) "Loading…" else "No tracks for this day.",
                color = OffMuted, style = OffType.heading, modifier = Modifier.align(Alignment.Center))
            LazyColumn(state = listState, contentPadding = PaddingValues(horizontal = 6.dp, vertical = 6.dp)) {
                itemsIndexed(tracks, key = { _, t -> t.key }) { i, t ->
                    val fav = FavoriteItem(t.title, t.artist, t.coverUrl, null, FavoriteItem.TRACK)
                    // Index 0 is the newest track, which gets the highlighted style.
                    TimelineRow(t, latest = i == 0,
                        favorite = favs.containsFavorite(fav),
                        onClick = { scope.launch { runCatching { FavoritesStore.toggle(fav) } } },
                        onLongClick = { finding = t })
                }
            }
        }
    }
    // Dismissing the dialog clears finding, which removes it from composition.
    finding?.let { t -> FindDialog(t.artist, t.title) { finding = null } }
}

/** One row on the day timeline: time · rail · cover · track · heart. */
@Composable
internal fun TimelineRow(
    track: PlaylistTrack, latest: Boolean, favorite: Boolean,
    onClick: () -> Unit, onLongClick: () -> Unit,
) {
    // The latest row gets a dark red background. Focus switches to white with black content and a
    // slight enlargement.
    Surface(
        onClick = onClick, onLongClick = onLongClick,
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (latest) Color(0xFF2A0A0E) else Color.Transparent,
            contentColor = Color.White,
            focusedContainerColor = Color.White,
            focusedContentColor = Color.Black,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.01f),
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(3.dp)),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(Modifier.height(68.dp).padding(end = 16.dp),
            verticalAlignment = Alignment.CenterVertically) {
            val tint = if (latest) OffRed else Color.Unspecified
            Caps(track.airedTime, color = tint, modifier = Modifier.width(72.dp).padding(start = 12.dp),
                style = OffType.heading)
            // The rail is a 2dp red line running the full row height, with a 10dp dot centred on
            // it. The dot is red for the latest row.
            Box(Modifier.fillMaxHeight().width(26.dp), contentAlignment = Alignment.Center) {
                Box(Modifier.fillMaxHeight().width(2.dp).background(OffRed))
                Box(Modifier.size(10.dp).background(if (latest) OffRed else OffInk, CircleShape))
            }
            RemoteImage(track.coverUrl, Modifier.padding(start = 8.dp).size(52.dp))
            Column(verticalArrangement = Arrangement.Top, modifier = Modifier.weight(1f).padding(start = 14.dp)) {
                Caps(track.title, color = Color.Unspecified, style = OffType.heading)
                Caps(track.artist, color = OffMuted, style = OffType.label)
            }
            Icon(if (favorite) OffIcons.Heart else OffIcons.HeartOutline,
                if (favorite) "Favourite" else "Not a favourite",
                tint = if (favorite) OffRed else LocalContentColor.current,
                modifier = Modifier.size(24.dp))
        }
    }
}

/** One day of the 7-day strip. */
@Composable
fun DayChip(date: LocalDate, today: LocalDate, selected: Boolean, onClick: () -> Unit) {
    // Uses the same Today/Yesterday rule as the screen title; other days show their formatted
    // date.
    val label = when {
        date == today -> "Today"
        date == today.minusDays(1) -> "Yesterday"
        else -> date.format(DateTimeFormatter.ofPattern("EEE dd MMM", Locale.ENGLISH))
    }
    OffChip(label = label, selected = selected, onClick = onClick)
}

/** The next page of the day's tracks (also what [PagingCollector] asks for). */
internal suspend fun loadMore(
    today: LocalDate,
    loadingState: MutableState<Boolean>,
    exhaustedState: MutableState<Boolean>,
    dayState: MutableState<LocalDate>,
    pageState: MutableState<Int>,
    tracksState: MutableState<List<PlaylistTrack>>,
) {
    var loading by loadingState
    var exhausted by exhaustedState
    val day by dayState
    var page by pageState
    var tracks by tracksState
    // Stops overlapping calls from the scroll collector and the day effect, and stops requests
    // once the day is done.
    if (loading || exhausted) return
    loading = true
    // Today is fetched from the newest entries. Past days start from the last second of that day,
    // written as the ISO date followed by T23:59:59.
    val cursor = if (day == today) null else "${day}T23:59:59"
    // Requests the page after the last one loaded. On failure fresh is null, so page and exhausted
    // stay unchanged and the next scroll tries again.
    val fresh = runCatching { OffradioApi.playlist(page + 1, cursor) }.getOrNull()
    fresh?.let { list ->
        // Keep only the selected day; stop paging once older days start coming in.
        val stamp = day.toString()
        // For example, a page of 30 tracks with 12 from the selected day appends those 12 and
        // marks the day exhausted, because older days have begun.
        val onDay = list.filter { it.airedDatetime?.startsWith(stamp) == true }
        val seen = tracks.map { it.key }.toSet()
        tracks = tracks + onDay.filter { it.key !in seen }
        page++
        if (list.isEmpty() || onDay.size < list.size) exhausted = true
    }
    // Cleared in every case, including failure, so later calls are not blocked.
    loading = false
}
