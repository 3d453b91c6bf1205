/*
 * Tests live and offcast playback on a paid account through the shared `Servers.player`. The
 * player is connected before each test, and any streams marked dead are revived after it.
 */
package gr.quaratra.tv

import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.media3.common.Player
import androidx.test.ext.junit.runners.AndroidJUnit4
import gr.quaratra.tv.data.OffradioApi
import gr.quaratra.tv.data.ResumeStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PlaybackTest {
    private val compose = tvCompose()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(TvHost(premium = "maria")).around(compose)
    private val player get() = Servers.player
    /**
     * Counts as playing only when the player is ready and actually playing, not merely buffering.
     */
    private val playing get() = player.playbackState == Player.STATE_READY && player.isPlaying

    @Before fun connected() = compose.playerConnected()

    @After fun streamsBack() = Servers.standIn.deadStreams.clear()

    @Test
    fun premiumLiveStartsOnHdAndADeadStreamFallsToTheNext() {
        // Waits for now-playing data so that Listen Live has a track to start.
        compose.settle { compose.radio.nowPlaying.value != null }
        Servers.standIn.deadStreams += "hd"
        compose.onNodeWithText("LISTEN LIVE").performClick()
        compose.settle { playing }
        assertEquals("https://s3.yesstreaming.net:17062/stream", player.currentMediaItem?.mediaId)
        // A previous index of 0 shows that the player moved on from the first, dead stream to the
        // next item.
        assertEquals(0, player.previousMediaItemIndex)
        // The session's metadata carries the track on air.
        val track = runBlocking { OffradioApi.nowPlaying() }.track
        // The media session's title is built from the track on air; only its start is compared.
        compose.settle { player.mediaMetadata.title.toString().startsWith(track.name) }
    }

    @Test
    fun aStreamThatWontPlayShowsTheError() {
        // With both streams dead, nothing can play and the view model's error is shown.
        Servers.standIn.deadStreams += listOf("hd", "free")
        compose.onNodeWithText("LISTEN LIVE").performClick()
        compose.settle { compose.radio.error.value != null }
        compose.onNodeWithText("Δεν ήταν δυνατή η σύνδεση με το stream.").assertExists()
    }

    @Test
    fun aScreenClosedBeforeItsPlayerConnectsClosesQuietly() {
        // A `ViewModelStore` of its own is cleared before the player connects. Idling the main
        // looper runs the pending callbacks, and the test passes if nothing throws.
        val screen = ViewModelStore()
        ViewModelProvider(screen, ViewModelProvider.AndroidViewModelFactory(compose.activity.application))[RadioViewModel::class.java]
        screen.clear()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun remoteMediaKeysDriveThePlayer() {
        compose.remote(KeyEvent.KEYCODE_MEDIA_PLAY)
        compose.settle { playing }
        compose.remote(KeyEvent.KEYCODE_MEDIA_STOP)
        // Stop both deactivates the radio and empties the player's items; a later Pause only
        // deactivates it.
        compose.settle { !compose.radio.isActive.value && player.mediaItemCount == 0 }
        compose.remote(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        compose.settle { playing }
        compose.remote(KeyEvent.KEYCODE_MEDIA_PAUSE)
        compose.settle { !compose.radio.isActive.value }
    }

    @Test
    fun anOffcastResumesWhereItStoppedAndItsCueFollowsThePlayhead() {
        val url = "https://www.station.example/media/7001.wav"
        // Saves 95,000 ms of a 600,000 ms offcast, so pressing it asks first; 95 s shows as
        // "1:35".
        ResumeStore.save(url, 95_000, 600_000)
        compose.onAllNodesWithText("OFFCASTS").onFirst().performClick()
        compose.settle { compose.onAllNodesWithText("Soul kitchen").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Soul kitchen").performClick()
        compose.shown("CONTINUE LISTENING?")
        compose.onNodeWithText("CONTINUE FROM 1:35").performClick()
        compose.settle { playing && player.currentMediaItem?.mediaId == url }
        assertTrue(player.currentPosition >= 95_000)
        // The current cue follows the playhead backwards as well as forwards: 130 s falls in one
        // track, and 65 s in an earlier one.
        compose.radio.seekTo(130_000)
        assertEquals("Lovely Day", compose.radio.currentCue.value?.title)
        compose.radio.seekTo(65_000)
        assertEquals("Let's Stay Together", compose.radio.currentCue.value?.title)
        // While it plays, the position is saved every few seconds.
        compose.settle { (ResumeStore.resumeAt(url) ?: 0) >= 66_000 }
        // Played to its end, the offcast is marked finished and starts over next time.
        compose.radio.seekTo(player.duration - 2_000)
        compose.settle { player.playbackState == Player.STATE_ENDED }
        compose.settle { ResumeStore.entries.value[url]?.finished == true }
        assertEquals(null, ResumeStore.resumeAt(url))
    }
}
