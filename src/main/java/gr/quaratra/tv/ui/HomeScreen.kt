/*
 * Builds the home screen as one LazyColumn whose rows depend on sign-in state. HomeScreen collects
 * the session, schedule, favourites and player flows, and its effects load producers or offcasts
 * and the playlist. It then picks a row list: FreeHome* objects when signed out, PremiumRow values
 * when signed in. HomeListContent passes those rows and the state holders to
 * homeScreenListContent, which turns each row into a keyed list item. The request and find dialogs
 * sit outside the list and open while requesting or finding holds a value.
 */
package gr.quaratra.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.tv.material3.Text
import gr.quaratra.tv.OnDemand
import gr.quaratra.tv.RadioViewModel
import gr.quaratra.tv.data.Cue
import gr.quaratra.tv.data.Episode
import gr.quaratra.tv.data.Favorite
import gr.quaratra.tv.data.FavoriteItem
import gr.quaratra.tv.data.FavoritesStore
import gr.quaratra.tv.data.OffApi
import gr.quaratra.tv.data.OffProducer
import gr.quaratra.tv.data.OffradioApi
import gr.quaratra.tv.data.PlaylistTrack
import gr.quaratra.tv.data.Producer
import gr.quaratra.tv.data.Schedule
import gr.quaratra.tv.data.containsFavorite
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The rows of the Premium home, in the order they show. */
internal enum class PremiumRow { Hero, Tracklist, Playlist, FavouriteSongs, LatestOffcasts }

/** The station's "HH:mm" now, in Athens. */
fun stationTime(): String = LocalTime.now(ZoneId.of("Europe/Athens")).format(DateTimeFormatter.ofPattern("HH:mm"))

/**
 * Home: signed out, the Premium (or Reconnect) hero, today's programme and the producers; signed in,
 * the now-playing hero, the tracklist of the offcast playing, the playlist, favourite songs and the
 * latest offcasts.
 */
@Composable
fun HomeScreen(
    radio: RadioViewModel,
    onNavigate: (Route) -> Unit,
    onProducer: (Int) -> Unit,
    onPlay: (OnDemand) -> Unit,
    onSignIn: () -> Unit,
) {
    // Only null versus non-null matters: any session counts as signed in and switches the whole
    // row set.
    val signedIn = OffApi.session.collectAsState().value != null
    val signedOutAs = OffApi.signedOutAs.collectAsState()
    val scheduleFlow = radio.schedule.collectAsState()
    // A schedule the flow has not delivered yet reads as an empty Schedule(), so the holder passed
    // down is never null.
    val schedule = remember { derivedStateOf { scheduleFlow.value ?: Schedule() } }
    val favoriteItems = FavoritesStore.items.collectAsState()
    // Null favourites read as an empty list, so the rows can filter them without null checks.
    val favorites = remember { derivedStateOf { favoriteItems.value.orEmpty() } }
    val cues = radio.cues.collectAsState()
    val currentCue = radio.currentCue.collectAsState()
    val nowPlaying by radio.nowPlaying.collectAsState()
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val playlistRow = rememberLazyListState()
    val heroFocus = remember { FocusRequester() }
    // These holders live here and not in the row objects, so fetched lists survive the rows being
    // rebuilt on each composition.
    val producers = remember { mutableStateOf<List<Producer>>(emptyList()) }
    val played = remember { mutableStateOf<List<PlaylistTrack>>(emptyList()) }
    val finding = remember { mutableStateOf<PlaylistTrack?>(null) }
    val requesting = remember { mutableStateOf<Favorite?>(null) }
    val offcasts = remember { mutableStateOf<List<Episode>>(emptyList()) }
    val offcastProducers = remember { mutableStateOf<Map<String, OffProducer>>(emptyMap()) }

    // Re-runs on each sign-in change. Signed out, it loads the producers for the team row, and a
    // failure gives an empty row. Signed in, it loads page 1 of the offcasts, 12 to a page, and a
    // failure keeps the previous lists.
    LaunchedEffect(signedIn) {
        if (!signedIn) {
            producers.value = runCatching { OffradioApi.producers() }.getOrDefault(emptyList())
            return@LaunchedEffect
        }
        runCatching { OffApi.offcasts(1, 12) }.onSuccess { page ->
            offcastProducers.value = page.producers.orEmpty().mapNotNull { p -> p.code?.let { it.toString() to p } }.toMap()
            offcasts.value = page.items.orEmpty()
        }
    }
    // The playlist row follows the track on air.
    LaunchedEffect(signedIn, nowPlaying?.track?.id) {
        // Keyed on the track id, so each new track refreshes page 1 of the playlist. A failure
        // keeps the previous list.
        if (signedIn) runCatching { OffradioApi.playlist(1) }.onSuccess { played.value = it }
    }

    // Only song favourites count. Their number goes to the favourites row, and an empty list hides
    // that row.
    val songs = favorites.value.filter { !it.isOffcast }
    // Rows are in display order. listOfNotNull drops the programme row until a schedule arrives,
    // and drops each takeIf row while its data is empty.
    val rows: List<Any> = if (!signedIn) listOfNotNull(
        FreeHomeSignedOutItem(radio, onSignIn, listState, signedOutAs),
        scheduleFlow.value?.let { FreeHomeProgramItem(it, onProducer) },
        FreeHomeCardRow(onProducer, producers),
    ) else listOfNotNull(
        PremiumRow.Hero,
        PremiumRow.Tracklist.takeIf { cues.value.isNotEmpty() },
        PremiumRow.Playlist,
        PremiumRow.FavouriteSongs.takeIf { songs.isNotEmpty() },
        PremiumRow.LatestOffcasts,
    )

    // The content is a HomeListContent, so homeScreenListContent builds the items from the values
    // captured in this composition.
    LazyColumn(
        Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp),
        content = HomeListContent(
            rows, radio, heroFocus, listState, schedule, signedOutAs, favorites, cues, currentCue, scope,
            playlistRow, onNavigate, played, onProducer, finding, onPlay, requesting, offcasts, songs.size,
            offcastProducers,
        ),
    )

    // Choosing find in the request dialog swaps one dialog for the other: it sets finding from the
    // favourite's artist and title, blank when missing, and clears requesting.
    requesting.value?.let { song ->
        RequestSongPanelDialog(
            song,
            onFind = { finding.value = PlaylistTrack(song.artist.orEmpty(), song.title.orEmpty()); requesting.value = null },
            onDismiss = { requesting.value = null },
        )
    }
    // Dismissing clears finding, which removes the dialog on the next composition.
    finding.value?.let { t -> FindDialog(t.artist, t.title) { finding.value = null } }
}

/** The home list: one item a row, each drawn by the part written for it. */
fun homeScreenListContent(
    rows: List<*>,
    radio: RadioViewModel,
    heroFocus: FocusRequester,
    listState: LazyListState,
    schedule: State<Schedule>,
    signedOutAs: State<String?>,
    favorites: State<List<Favorite>>,
    cues: State<List<Cue>>,
    currentCue: State<Cue?>,
    scope: CoroutineScope,
    playlistRow: LazyListState,
    onViewAll: (Route) -> Unit,
    played: MutableState<List<PlaylistTrack>>,
    onProducer: (Int) -> Unit,
    finding: MutableState<PlaylistTrack?>,
    onPlay: (OnDemand) -> Unit,
    requesting: MutableState<Favorite?>,
    offcasts: MutableState<List<Episode>>,
    favoriteSongCount: Int,
    offcastProducers: MutableState<Map<String, OffProducer>>,
    listScope: LazyListScope,
) {
    // Each row becomes one item with a fixed key, so scroll position and focus stay with a row
    // when others appear or disappear. A row of any other type adds nothing.
    rows.forEach { row ->
        when (row) {
            is FreeHomeSignedOutItem -> listScope.item(key = "hero") { row.invoke(this) }
            is FreeHomeProgramItem -> listScope.item(key = "programme") { row.invoke(this) }
            is FreeHomeCardRow -> listScope.item(key = "team") { row.invoke(this) }
            PremiumRow.Hero -> listScope.item(key = "now") {
                PremiumHeroItem(radio, heroFocus, listState, schedule)
            }
            PremiumRow.Tracklist -> listScope.item(key = "tracklist") {
                PremiumTracklist(cues, currentCue, favorites, radio, scope)
            }
            PremiumRow.Playlist -> listScope.item(key = "playlist") {
                PlaylistRowItem(playlistRow, played.value, favorites, scope, onViewAll, finding)
            }
            PremiumRow.FavouriteSongs -> listScope.item(key = "favourites") {
                // The songs are filtered again from the live favourites, while favoriteSongCount
                // is the count from the last HomeScreen composition.
                val songs = favorites.value.filter { !it.isOffcast }
                FavouriteSongsItem(favoriteSongCount, songs, favorites, scope, onViewAll, requesting)(this)
            }
            PremiumRow.LatestOffcasts -> listScope.item(key = "offcasts") {
                LatestOffcastsSection(favorites, onPlay, onViewAll, offcasts, offcastProducers)(this)
            }
        }
    }
}

/** The Premium live hero: what airs, the show on air, Listen live / Stop, ♥ and request; an offcast's progress. */
@Composable
fun NowPlayingHero(radio: RadioViewModel, heroFocus: FocusRequester, schedule: Schedule?, modifier: Modifier = Modifier) {
    val nowPlaying by radio.nowPlaying.collectAsState()
    val justPlayed by radio.justPlayed.collectAsState()
    val isActive by radio.isActive.collectAsState()
    val onDemand by radio.onDemand.collectAsState()
    val progress by radio.progress.collectAsState()
    val favorites by FavoritesStore.items.collectAsState()
    val scope = rememberCoroutineScope()
    var requesting by remember { mutableStateOf(false) }
    // A track with a blank name counts as none. Title, artist and cover then fall back to
    // justPlayed, then to empty or null.
    val track = nowPlaying?.track?.takeIf { it.name.isNotBlank() }
    val title = track?.name ?: justPlayed?.title.orEmpty()
    val artist = track?.artist ?: justPlayed?.artist.orEmpty()
    val cover = track?.coverUrl ?: justPlayed?.coverUrl
    // The show comes from the schedule entry on air at station time. If none matches, the
    // now-playing producer's name is used, and otherwise it is blank.
    val show = schedule?.shows?.firstOrNull { it.isOnAir(stationTime()) }?.displayName
        ?: nowPlaying?.producer?.displayName.orEmpty()
    val item = FavoriteItem(title, artist, cover, null, FavoriteItem.TRACK)
    // The delegated onDemand is copied into a local, because the null checks below can only
    // smart-cast a local.
    val od = onDemand
    // Focus the hero's first action on arrival, as the signed-out heroes do.
    LaunchedEffect(Unit) { runCatching { heroFocus.requestFocus() } }

    Row(
        modifier.fillMaxWidth().background(PremiumGradient).padding(horizontal = 32.dp, vertical = 26.dp),
        horizontalArrangement = Arrangement.spacedBy(28.dp),
    ) {
        // An offcast shows its own art, and live play shows the track cover.
        RemoteImage(if (od != null) od.imageUrl else cover, Modifier.width(190.dp).height(190.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            if (od != null) {
                Eyebrow("Offcast · ${od.subtitle}", color = Color.White)
                Caps(od.title, OffType.title, maxLines = 2)
                // progress is a position and duration pair. The bar fraction is position over
                // duration, so 90_000 of 360_000 gives 0.25, and it falls to 0 while the duration
                // is 0 or less.
                val (position, duration) = progress
                Text("${formatTime(position)} / ${formatTime(duration)}", style = OffType.body)
                ProgressLine(if (duration > 0) position.toFloat() / duration else 0f)
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    RoundIconButton(OffIcons.Back15, { radio.seekBy(-15_000) }, contentDescription = "Back 15 seconds")
                    // heroFocus is attached to this play/pause button in offcast mode and to the
                    // Stop/Listen live button in live mode, so the focus request lands on
                    // whichever branch is showing.
                    RoundIconButton(
                        if (isActive) OffIcons.Pause else OffIcons.Play, NowPlayingToggle(radio),
                        Modifier.focusRequester(heroFocus), contentDescription = if (isActive) "Pause" else "Play",
                    )
                    RoundIconButton(OffIcons.Forward30, { radio.seekBy(30_000) }, contentDescription = "Forward 30 seconds")
                    OffButton("Listen live", RadioPlayAction(radio), inverted = true)
                }
            } else {
                // Blank parts are dropped, so with no show the eyebrow reads just "Live".
                Eyebrow(listOf("Live", show).filter(String::isNotBlank).joinToString(" · "), color = Color.White)
                // A blank title shows "Offradio" instead.
                Caps(title.ifBlank { "Offradio" }, OffType.title, maxLines = 2)
                if (artist.isNotBlank()) Caps(artist, OffType.heading, color = Color.White.copy(alpha = 0.85f))
                Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    OffButton(
                        if (isActive) "Stop" else "Listen live", NowPlayingToggle(radio),
                        Modifier.focusRequester(heroFocus), icon = if (isActive) OffIcons.Stop else OffIcons.Play,
                        selected = true, inverted = true,
                    )
                    // The favourite and request buttons need a title. With neither a track name
                    // nor a just-played title, only the play button shows.
                    if (title.isNotBlank()) {
                        // The match is checked with containsFavorite against the item built above,
                        // which has a null media URL and type TRACK.
                        val fav = favorites.containsFavorite(item)
                        OffButton(
                            if (fav) "Favourite" else "♥", {
                                // The toggle runs in this composable's scope. NowPlayingFavorite
                                // swallows its failures, so a failed toggle shows nothing.
                                scope.launch { NowPlayingFavorite().toggleFavoriteFromNowPlaying(item) }
                            },
                            icon = if (fav) OffIcons.Heart else OffIcons.HeartOutline, inverted = true,
                        )
                        OffButton("Request it", { requesting = true }, icon = OffIcons.Chat, inverted = true)
                    }
                }
            }
        }
    }
    // The dialog sits outside the Row and closes when its callback resets requesting.
    if (requesting) RequestSongDialog(artist, title, { requesting = false })
}

@Composable
private fun ProgressLine(fraction: Float) {
    // The track is a fixed 420 dp wide. The filled part is that fraction of its width, clamped to
    // 0..1, and is left out at 0.
    Row(Modifier.width(420.dp).height(6.dp).background(Color.White.copy(alpha = 0.25f))) {
        if (fraction > 0f) Row(Modifier.fillMaxWidth(fraction.coerceIn(0f, 1f)).height(6.dp).background(Color.White)) {}
    }
}

/** The day's shows as chips, the one on air marked and kept current. */
@Composable
fun ProgramRow(day: Schedule, onProducer: (Int) -> Unit) {
    // Station time refreshes every 30 seconds, so the on-air mark moves within half a minute of a
    // change of show.
    val now = remember { mutableStateOf(stationTime()) }
    LaunchedEffect(Unit) {
        while (true) { delay(30_000); now.value = stationTime() }
    }
    val shows = day.shows
    val state = rememberLazyListState()
    // -1 when no show is on air.
    val onAir = shows.indexOfFirst { it.isOnAir(now.value) }
    // Scrolls only when the show on air is not the first one: index 0 is already in view and -1
    // means none. It re-runs each time the on-air index changes.
    LaunchedEffect(onAir) { if (onAir > 0) state.scrollToItem(onAir) }
    // A blank day name gives no subtitle.
    CardRow("Today on Offradio", subtitle = day.day.ifBlank { null }, state = state) {
        // Start time plus display name must be unique within a day, because duplicate keys make
        // the lazy list throw.
        items(
            shows.size,
            key = ProgramRowKey({ "${it.timeStart}-${it.displayName}" }, shows),
            contentType = ProgramRowContentType(ProgramRowNoContentType, shows),
        ) { i -> ProgramRowItem(shows, onProducer, now)(this, i) }
    }
}

/** A producer's portrait with the name over its foot. */
@Composable
fun ProducerCard(producer: Producer, width: Dp = CardSize, onClick: () -> Unit) =
    MediaCard(producer.image, onClick, width = width, height = width * 1.2f) {
        // The name sits at the bottom-left over the portrait, on up to two lines. The card is 1.2
        // times as tall as it is wide.
        Caps(producer.name, OffType.body, Modifier.align(Alignment.BottomStart).padding(10.dp), maxLines = 2)
    }

/** Brings the home list back to its top when this part takes focus. */
@Composable
fun Modifier.scrollsToTopOnFocus(listState: LazyListState): Modifier {
    // The scroll runs in a scope tied to this composition, so leaving the screen cancels a pending
    // scroll.
    val scope = rememberCoroutineScope()
    // hasFocus is also true when a child holds focus, so focusing any button inside the part
    // triggers the scroll.
    return onFocusChanged { if (it.hasFocus) scope.launch { scrollToTopAfterDelay(listState) } }
}

@Composable
fun LazyItemScope.FavouriteSongsMore(onViewAll: (Route) -> Unit) = FavouritesViewAllItem(onViewAll)(this)

/**
 * Builds a FavouriteToggleAction and runs it at once.
 */
internal fun favouriteToggle(scope: CoroutineScope, item: FavoriteItem) = FavouriteToggleAction(scope, item)()

/**
 * A missing or blank producer name falls back to "Offcast", and an episode id of 0 or less becomes
 * null. A missing title or media URL becomes empty.
 */
fun Episode.toOnDemand(producer: OffProducer?, art: String?): OnDemand = OnDemand(
    title = title.orEmpty(),
    subtitle = producer?.displayName?.takeIf { it.isNotBlank() } ?: "Offcast",
    imageUrl = art,
    mediaUrl = mediaUrl.orEmpty(),
    episodeId = episodeID.takeIf { it > 0 },
    date = date,
)

/**
 * The subtitle goes in the favourite's artist slot, and the type is PODCAST.
 */
fun OnDemand.favoriteItem(): FavoriteItem = FavoriteItem(title, subtitle, imageUrl, mediaUrl, FavoriteItem.PODCAST)

/** A song request to the studio (as a Whisper), in a dialog. */
@Composable
private fun RequestSongPanelDialog(song: Favorite, onFind: () -> Unit, onDismiss: () -> Unit) {
    // status and sending are shared with RequestSongPanel, and each change of status is handed to
    // dismissAfterSent.
    val status = remember { mutableStateOf<String?>(null) }
    val sending = remember { mutableStateOf(false) }
    val sendFocus = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    // Null or blank parts are dropped, so an artist alone shows with no dash.
    val label = listOfNotNull(song.artist, song.title).filter(String::isNotBlank).joinToString(" – ")
    Dialog(onDismissRequest = onDismiss) {
        Panel(Modifier.width(620.dp).ignoresOpeningRelease(), padding = 32.dp) {
            RequestSongPanel(label, status, sendFocus, scope, onFind, onDismiss, sending)(this)
        }
        // Keyed on Unit, so this runs once each time the dialog opens.
        LaunchedEffect(Unit) { focusSendAfterDelay(sendFocus) }
        LaunchedEffect(status.value) { dismissAfterSent(status, onDismiss) }
    }
}
