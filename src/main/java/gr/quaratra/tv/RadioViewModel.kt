package gr.quaratra.tv

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import gr.quaratra.tv.data.Cue
import gr.quaratra.tv.data.NowPlaying
import gr.quaratra.tv.data.OffApi
import gr.quaratra.tv.data.OffradioApi
import gr.quaratra.tv.data.PlaylistTrack
import gr.quaratra.tv.data.ResumeStore
import gr.quaratra.tv.data.Schedule
import gr.quaratra.tv.playback.LiveMetadata
import gr.quaratra.tv.playback.PlaybackService
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class RadioViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The controller connects asynchronously; until the listener below runs, controller stays null
     * and every public action returns without effect.
     */
    private val controllerFuture: ListenableFuture<MediaController> = MediaController.Builder(
        app, SessionToken(app, ComponentName(app, PlaybackService::class.java))
    ).buildAsync()
    private var controller: MediaController? = null

    private val _nowPlaying = MutableStateFlow<NowPlaying?>(null)
    val nowPlaying = _nowPlaying.asStateFlow()
    private val _justPlayed = MutableStateFlow<PlaylistTrack?>(null)
    val justPlayed = _justPlayed.asStateFlow()
    private val _schedule = MutableStateFlow<Schedule?>(null)
    val schedule = _schedule.asStateFlow()
    /** The currently loaded show — shared across ViewModel instances. */
    private val _onDemand = loadedOffcast
    val onDemand = _onDemand.asStateFlow()

    private val _isActive = MutableStateFlow(false)
    val isActive = _isActive.asStateFlow()
    private val _isBuffering = MutableStateFlow(false)
    val isBuffering = _isBuffering.asStateFlow()
    /** playback position, duration */
    private val _progress = MutableStateFlow(0L to 0L)
    val progress = _progress.asStateFlow()

    /** error message of the last failed playback */
    private val _error = MutableStateFlow<String?>(null)
    val error = _error.asStateFlow()

    /** shared across ViewModel instances */
    private val _cues = loadedCues
    val cues = _cues.asStateFlow()
    private val _currentCue = MutableStateFlow<Cue?>(null)
    val currentCue = _currentCue.asStateFlow()

    private val playerListener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) = syncState(player)

        // A finished episode can't genuinely resume near the end — reset it.
        override fun onPlaybackStateChanged(state: Int) {
            val od = _onDemand.value ?: return
            if (state == Player.STATE_ENDED) controller?.let { c ->
                ResumeStore.markFinished(od.mediaUrl, c.duration)
            }
        }

        // On live, a dead stream falls through to the next queued fallback;
        // otherwise playback stops and the error is reported.
        override fun onPlayerError(error: PlaybackException) {
            val c = controller ?: return
            // Only the live queue has fallbacks; an on-demand show is a single item, so its
            // failure always stops playback.
            if (_onDemand.value == null && c.hasNextMediaItem()) {
                c.seekToNextMediaItem() // lands on STATE_IDLE — prepare to resume
                c.prepare()
                c.play()
            } else {
                c.stop()
                c.clearMediaItems()
                _error.value = if (_onDemand.value == null)
                    "Δεν ήταν δυνατή η σύνδεση με το stream."
                else "Δεν ήταν δυνατή η αναπαραγωγή του Offcast."
            }
        }
    }

    init {
        // Counts live ViewModels; onCleared decrements it, so every instance adds exactly one.
        LiveMetadata.screens.incrementAndGet()
        controllerFuture.addListener({
            // A future cancelled by onCleared, or a failed connection, leaves the controller unset.
            val c = runCatching { controllerFuture.get() }.getOrNull() ?: return@addListener
            // drop a shared show that the controller no longer plays
            if (_onDemand.value != null && c.currentMediaItem?.mediaId != _onDemand.value?.mediaUrl) {
                _onDemand.value = null
                _cues.value = emptyList()
            }
            c.addListener(playerListener)
            syncState(c)
            // Assigned only after the listener is attached and state synced, so actions never run
            // against a controller whose events aren't observed.
            controller = c
        }, ContextCompat.getMainExecutor(app))

        // now-playing poller
        viewModelScope.launch {
            while (isActive) {
                refreshNowPlaying()
                delay(20_000)
            }
        }
        // schedule — retry soon when it failed, refresh slowly when fresh
        viewModelScope.launch {
            while (isActive) {
                runCatching { OffradioApi.schedule() }.onSuccess { s ->
                    _schedule.value = s
                    updateLiveMetadata()
                }
                // The schedule is only replaced on success, so after one good fetch it stays
                // non-null and later failures wait the full 30 minutes.
                delay(if (_schedule.value == null) 30_000 else 30 * 60_000)
            }
        }
        // keep the live stream on the right host when premium flips
        viewModelScope.launch {
            // Seeded with the current session because collect delivers the current value first;
            // without this the first emission would count as a flip and restart the stream.
            var wasPremium = OffApi.session.value != null
            OffApi.session.collect { s ->
                val nowPremium = s != null
                if (nowPremium != wasPremium && _isActive.value && _onDemand.value == null) {
                    play() // restart on the stream list of the new session
                } else {
                    updateLiveMetadata()
                }
                wasPremium = nowPremium
            }
        }
        // progress polling + remember position — only while a show is loaded
        viewModelScope.launch {
            var tick = 0
            while (isActive) {
                // The tick advances only while a show is loaded; at one tick per second, a playing
                // show is saved about every 5 seconds.
                controller?.takeIf { _onDemand.value != null }?.let { c ->
                    _progress.value = c.currentPosition to c.duration.coerceAtLeast(0)
                    updateCurrentCue(c.currentPosition)
                    // also save the position every 5 ticks while playing
                    if (++tick % 5 == 0 && c.isPlaying) saveResume()
                }
                delay(1000)
            }
        }
    }

    fun toggle() {
        val c = controller ?: return
        when {
            _isActive.value && _onDemand.value != null -> {
                // The show stays queued when paused, so the next toggle takes the resume branch
                // instead of reloading it.
                c.pause(); saveResume()
            }
            _isActive.value -> stop()
            // resuming a paused show
            _onDemand.value != null && c.mediaItemCount > 0 -> c.play()
            else -> play()
        }
    }

    /** free vs premium live streams — premium gets the HD stream first */
    private val liveUrls: List<String>
        get() = if (OffApi.session.value != null)
            listOf("https://hd-stream.station.example/", "https://s3.yesstreaming.net:17062/stream")
            else listOf("https://s3.yesstreaming.net:17062/stream")

    fun play() {
        val c = controller ?: return
        // Must run before _onDemand is cleared below, since saveResume returns early once no show
        // is loaded.
        saveResume() // never lose the show that was just replaced
        _error.value = null
        _onDemand.value = null
        _cues.value = emptyList()
        _currentCue.value = null
        val meta = liveMetadata()
        // The whole fallback list is queued — if the first host won't play,
        // the error listener moves on to the next one.
        val items = liveUrls.map { url ->
            MediaItem.Builder().setUri(url).setMediaId(url).setMediaMetadata(meta).build()
        }
        c.setMediaItems(items)
        c.prepare()
        c.play()
    }

    /** Play an Offcast episode, starting at [startMs]. */
    fun playOnDemand(item: OnDemand, startMs: Long = 0L) {
        val c = controller ?: return
        // Must run before _onDemand is overwritten, so the position is saved under the outgoing
        // show's URL.
        saveResume() // keep the position of the show being replaced
        _error.value = null
        _onDemand.value = item
        _progress.value = startMs to 0L
        _cues.value = emptyList()
        _currentCue.value = null
        // load the episode's tracklist, unless another show was loaded meanwhile
        item.episodeId?.let { id ->
            viewModelScope.launch {
                val list = runCatching { OffradioApi.episodeCues(id) }.getOrNull().orEmpty()
                    .sortedBy { it.start }
                // Compared against the item this fetch was started for, so a slow response for a
                // replaced show never overwrites the newer show's cues.
                if (_onDemand.value == item) _cues.value = list
            }
        }
        val meta = offcastMetadata(item, null)
        val media = MediaItem.Builder().setUri(item.mediaUrl).setMediaId(item.mediaUrl)
            .setMediaMetadata(meta).build()
        c.setMediaItem(media, startMs)
        c.prepare()
        c.play()
    }

    /** remember where we are so the show can resume next time */
    private fun saveResume() {
        val c = controller ?: return
        val od = _onDemand.value ?: return
        // Only a ready player is saved, so the position and duration belong to a prepared item.
        if (c.playbackState == Player.STATE_READY) {
            ResumeStore.save(od.mediaUrl, c.currentPosition, c.duration)
        }
    }

    fun seekTo(positionMs: Long) {
        val c = controller ?: return
        if (_onDemand.value == null) return
        c.seekTo(positionMs.coerceAtLeast(0))
        // A seek also resumes a paused show.
        if (!c.playWhenReady) c.play()
        // Updated at once, so the UI doesn't wait for the next polling tick.
        _progress.value = positionMs to c.duration.coerceAtLeast(0)
        updateCurrentCue(positionMs)
    }

    /** highlight the tracklist entry at the playhead, and show it on the
     *  lock-screen/notification via the media item metadata */
    private fun updateCurrentCue(positionMs: Long) {
        val list = _cues.value
        // The last entry starting at or before the playhead; it is null before the first entry
        // starts or when there are no cues.
        val active = list.lastOrNull { it.startMs <= positionMs }
        // Returns on an unchanged cue, so the media item is replaced only when the track changes,
        // not on every tick.
        if (active == _currentCue.value) return
        _currentCue.value = active
        val c = controller ?: return
        val od = _onDemand.value ?: return
        val item = c.currentMediaItem ?: return
        c.replaceMediaItem(
            c.currentMediaItemIndex,
            item.buildUpon().setMediaMetadata(offcastMetadata(od, active)).build(),
        )
    }

    /** relative seek while an on-demand show plays (ignored for live) */
    fun seekBy(deltaMs: Long) {
        val c = controller ?: return
        if (_onDemand.value == null) return
        // Clamped to the episode, e.g. position 10_000 with delta -30_000 lands on 0.
        // While the duration is still unknown, only the start bounds the seek.
        c.seekTo((c.currentPosition + deltaMs).coerceIn(0, c.duration.takeIf { it != C.TIME_UNSET } ?: Long.MAX_VALUE))
        _progress.value = c.currentPosition to c.duration.coerceAtLeast(0)
        updateCurrentCue(c.currentPosition)
    }

    /** start or resume playback when nothing is playing */
    fun resume() {
        // Only toggles when inactive, so calling it while playing never pauses or stops.
        if (!_isActive.value) toggle()
    }

    /** pause the current item (for on-demand) or stop a live stream. */
    fun pause() {
        // A live stream has no position to keep, so pausing it means stopping.
        if (_onDemand.value == null) {
            stop()
            return
        }
        controller?.pause()
        saveResume()
    }

    fun stop() {
        saveResume() // keep the position even when the user stops on purpose
        controller?.run {
            stop()
            clearMediaItems()
        }
    }

    /** fetch the current track and, for premium accounts, the previous one */
    private suspend fun refreshNowPlaying() {
        val current = runCatching { OffradioApi.nowPlaying() }.getOrNull() ?: return
        // When the track name is blank, premium accounts take the previously
        // played track from the playlist API, keeping the last one on failure.
        val justPlayed = if (current.track.name.isBlank() && OffApi.session.value != null)
            runCatching { OffradioApi.playlist(1) }.getOrNull()?.firstOrNull() ?: _justPlayed.value
        else null
        // Metadata is replaced only when something changed, not on every 20-second poll.
        if (current != _nowPlaying.value || justPlayed != _justPlayed.value) {
            _nowPlaying.value = current
            _justPlayed.value = justPlayed
            updateLiveMetadata()
        }
    }

    internal fun updateLiveMetadata() {
        if (_onDemand.value != null) return // current item isn't the live stream
        val c = controller ?: return
        val item = c.currentMediaItem ?: return
        // Only the current queue entry gets fresh metadata; the other fallback URLs keep what they
        // were built with.
        c.replaceMediaItem(c.currentMediaItemIndex, item.buildUpon().setMediaMetadata(liveMetadata()).build())
    }

    private fun liveMetadata(): MediaMetadata =
        LiveMetadata.build(getApplication(), _nowPlaying.value, _schedule.value)

    /** Notification/lock-screen metadata for an on-demand show.
     *  @param segment the tracklist entry at the playhead — shows the current
     *  track instead of the show name. */
    private fun offcastMetadata(item: OnDemand, segment: Cue?): MediaMetadata {
        // Dropped when it only repeats "Offcast", which is already the first part of the artist
        // line.
        val show = item.subtitle.takeIf { it.isNotBlank() && it != "Offcast" }
        val title = segment?.let {
            listOf(it.title, it.artist).filter { s -> s.isNotBlank() }.joinToString(" – ")
        } ?: show ?: item.title
        // With a cue: "Offcast · show · date"; without one the show is already the title, giving
        // "Offcast · date".
        val artist = listOfNotNull("Offcast", if (segment != null) show else null, item.date.takeIf { d -> d.isNotEmpty() })
            .joinToString(" · ")
        // the track's cover, else the show's picture
        val art = segment?.coverUrl ?: item.imageUrl
        return MediaMetadata.Builder()
            .setTitle(title).setArtist(artist).setAlbumTitle("Offradio · Offcast")
            .setArtworkUri(art?.let { Uri.parse(it) })
            .setIsPlayable(true)
            .build()
    }

    private fun syncState(player: Player) {
        // Buffering counts as active, so toggle stops or pauses a stream that is still loading.
        _isActive.value = player.playWhenReady &&
            player.playbackState != Player.STATE_IDLE && player.playbackState != Player.STATE_ENDED
        _isBuffering.value = player.playbackState == Player.STATE_BUFFERING
    }

    override fun onCleared() {
        LiveMetadata.screens.decrementAndGet()
        // Saved before the controller is released, while its position can still be read.
        saveResume()
        controller?.removeListener(playerListener)
        MediaController.releaseFuture(controllerFuture)
    }

    /** The show loaded in the shared controller and its tracklist — shared
     *  across ViewModel instances. */
    private companion object {
        /**
         * Kept outside the instance so a new ViewModel still knows which show the shared
         * controller is playing.
         */
        val loadedOffcast = MutableStateFlow<OnDemand?>(null)
        val loadedCues = MutableStateFlow<List<Cue>>(emptyList())
    }
}
