/*
 * Tests the Premium screens signed in as paid maria: Home's rows, Playlist, Offcasts paging and
 * filtering, Producers, Favourites, Whisper and song requests. After each test, failing endpoints
 * are cleared and the episodes with ids from 8000 up are removed, which are the ones the paging
 * test adds.
 */
package gr.quaratra.tv

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.media3.common.Player
import androidx.test.ext.junit.runners.AndroidJUnit4
import gr.quaratra.standin.SeedEpisode
import gr.quaratra.tv.data.FavoritesStore
import gr.quaratra.tv.data.OffradioApi
import gr.quaratra.tv.data.WhisperStore
import gr.quaratra.tv.ui.greekCaps
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/** The Premium screens, signed in with a paid account. */
@RunWith(AndroidJUnit4::class)
class PremiumTest {
    private val compose = tvCompose()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(TvHost(premium = "maria")).around(compose)
    private val standIn get() = Servers.standIn
    private val player get() = Servers.player

    @After fun serverBack() {
        standIn.failing.clear()
        standIn.episodes.removeAll { it.id >= 8000 }
    }

    /**
     * The titles of the favourites, or an empty list while `items` is still null.
     */
    private fun favourites() = FavoritesStore.items.value.orEmpty().map { it.title }

    @Test
    fun homeShowsNowPlayingThePlaylistFavouritesAndOffcastsAndTheTracklistOfTheOffcastPlaying() {
        val track = runBlocking { OffradioApi.nowPlaying() }.track
        // The UI shows titles through `greekCaps`, so the expected text is built the same way.
        compose.shown(greekCaps(track.name))
        compose.shown("OFFRADIO PLAYLIST")
        // The first node that can scroll to an index is Home's list of rows; rows 2 and 3 hold the
        // favourites and the latest offcasts.
        val list = compose.onAllNodes(hasScrollToIndexAction()).onFirst()
        list.performScrollToIndex(2)
        compose.shown("FAVOURITE SONGS")
        compose.shown("TEARDROP")
        list.performScrollToIndex(3)
        compose.shown("LATEST OFFCASTS")
        // The row's title shows before its offcasts have landed: the test waits for the card it presses.
        compose.shown("Soul kitchen")
        compose.onAllNodesWithText("Soul kitchen").onFirst().performClick()
        compose.settle { player.isPlaying && player.playbackState == Player.STATE_READY }
        // Back at the top, the hero shows the tracklist of the offcast now playing.
        list.performScrollToIndex(0)
        compose.shown("TRACKLIST")
        compose.shown("RESPECT")
    }

    @Test
    fun playlistPressIsAFavouriteHoldFindsItAndTheStripChangesDay() {
        compose.menu("Playlist")
        compose.shown("TODAY")
        val newest = runBlocking { OffradioApi.playlist(1) }
        // The day is taken in Europe/Athens to match the aired datetimes. The pick must be from
        // today and not yet a favourite, so that a press adds it.
        val today = LocalDate.now(ZoneId.of("Europe/Athens")).toString()
        val pick = newest.first { it.title !in favourites() && it.airedDatetime!!.startsWith(today) }
        val title = greekCaps(pick.title)
        compose.shown(title)
        // The title can appear in more than one node; the last one is pressed.
        compose.onAllNodesWithText(title).onLast().performClick()
        compose.settle { pick.title in favourites() }
        compose.onAllNodesWithText(title).onLast().performSemanticsAction(SemanticsActions.OnLongClick)
        compose.shown("FIND IT ON")
        compose.onNodeWithText("CLOSE").performClick()
        compose.onNodeWithText("YESTERDAY").performClick()
        // A second "YESTERDAY" node appears once the list has switched day.
        compose.settle { compose.onAllNodesWithText("YESTERDAY").fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun offcastsFilterByProducerPageNearTheEndAndPlay() {
        // Adds thirty episodes, with ids 8000 to 8029 and titles ending "Extra 0" to "Extra 29",
        // enough to need a second page.
        standIn.episodes += (0 until 30).map { SeedEpisode(8000 + it, 502, "DJ Foo - Extra $it", 10L + it, 3, emptyList()) }
        compose.menu("Offcasts")
        compose.shown("Soul kitchen")
        compose.onAllNodesWithText("DJ FOO").onFirst().performClick()
        compose.settle { !compose.has("Soul kitchen") && compose.has("NIGHT SHIFT") }
        val grid = compose.onAllNodes(hasScrollToIndexAction()).onLast()
        // The second page lands once the grid nears the end of the first, as moving there does.
        var near = 19
        compose.settle(30_000) {
            runCatching { grid.performScrollToIndex(30) }.isSuccess.also { if (!it) grid.performScrollToIndex(near++ % 5 + 19) }
        }
        compose.shown("EXTRA 29")
        grid.performScrollToIndex(0)
        compose.onNodeWithText("NIGHT SHIFT").performClick()
        compose.settle { player.isPlaying && player.currentMediaItem?.mediaId == "https://www.station.example/media/7002.wav" }
    }

    @Test
    fun aProducerShowsTheirLatestOffcastsAndViewAllOpensTheirOffcasts() {
        compose.menu("Producers")
        compose.shown("DJ FOO")
        compose.onNodeWithText("DJ FOO").performClick()
        compose.shown("Night shift")
        // "View all" opens Offcasts filtered to this producer, so Soul kitchen must disappear in
        // both cases.
        compose.onNodeWithText("VIEW ALL").performClick()
        compose.shown("OFFCASTS")
        compose.settle { compose.has("NIGHT SHIFT") && !compose.has("Soul kitchen") && !compose.has("SOUL KITCHEN") }
    }

    @Test
    fun favouritesShowSongsAndOffcastsAndTheirPressAndHold() {
        compose.menu("Favourites")
        compose.shown("TEARDROP")
        // A long press on a favourite song opens its actions: request it, or find it on Spotify.
        compose.onNodeWithText("HYPERBALLAD").performSemanticsAction(SemanticsActions.OnLongClick)
        compose.shown("REQUEST A SONG")
        compose.onNodeWithText("FIND ON SPOTIFY").performClick()
        compose.shown("FIND IT ON")
        compose.onNodeWithText("CLOSE").performClick()
        // A short press on a favourite removes it.
        compose.onNodeWithText("HYPERBALLAD").performClick()
        compose.settle { "Hyperballad" !in favourites() }
        // The count in the tab label shows one favourite offcast.
        compose.onNodeWithText("OFFCASTS · 1").performClick()
        compose.onNodeWithText("Night shift").performClick()
        compose.settle { player.isPlaying && player.currentMediaItem?.mediaId == "https://www.station.example/media/7002.wav" }
    }

    @Test
    fun whisperLoadsSendsShowsItsErrorsAndANewStudioReplyToastsOnce() {
        compose.menu("Whisper")
        compose.shown("Good morning Maria! Coffee is on us.")
        // Send stays disabled while the message is empty.
        compose.onNodeWithText("SEND").assertIsNotEnabled()
        compose.onNodeWithText("Write a message…").performClick()
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Play some Björk please")
        compose.onNodeWithText("SEND").performClick()
        compose.settle { compose.has("SEND") && standIn.whispers.any { it.message == "Play some Björk please" } }
        compose.shown("Play some Björk please")
        // Naming the endpoint in `failing` makes the server answer with HTTP 500, and that text is
        // shown.
        standIn.failing += "SendSongRequest"
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Hello again")
        compose.onNodeWithText("SEND").performClick()
        compose.shown("HTTP 500")
        standIn.failing.clear()
        compose.menu("Home")
        standIn.studioReply("maria", "Björk is next!")
        runBlocking { WhisperStore.load() }
        compose.shown("OFFRADIO REPLIED")
        compose.shown("Björk is next!")
        // After dismissing, a second load must not raise the same reply again, so each reply
        // toasts only once.
        WhisperStore.dismissReply()
        runBlocking { WhisperStore.load() }
        assertEquals(null, WhisperStore.newReply.value)
    }

    @Test
    fun aSongRequestReachesTheStudioFromTheHeroAndFromAFavourite() {
        val track = runBlocking { OffradioApi.nowPlaying() }.track
        compose.shown("REQUEST IT")
        compose.onNodeWithText("REQUEST IT").performClick()
        compose.onNodeWithText("SEND REQUEST").performClick()
        compose.shown("reached the studio.", substring = true)
        // A request from the hero reaches the studio titled "artist – name".
        assertTrue(standIn.whispers.any { it.title == "${track.artist} – ${track.name}" })
        compose.onNodeWithText("DONE").performClick()
        compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToIndex(2)
        compose.shown("TEARDROP")
        compose.onAllNodesWithText("TEARDROP").onLast().performSemanticsAction(SemanticsActions.OnLongClick)
        compose.shown("REQUEST THIS SONG?")
        compose.onNodeWithText("SEND REQUEST").performClick()
        compose.shown("REQUEST SENT")
        // A request from a favourite arrives as a message in the form "🎵 Request: artist – title".
        assertTrue(standIn.whispers.any { it.message == "🎵 Request: Massive Attack – Teardrop" })
    }
}
