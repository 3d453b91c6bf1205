/*
 * Runs playback as a MediaSessionService. onCreate builds one ExoPlayer set up for music, wraps it
 * in a MediaSession whose session activity opens MainActivity, and sets the notification's small
 * icon. onGetSession hands that same session to every controller that connects. onDestroy releases
 * the player and then the session.
 */
package gr.quaratra.tv.playback

import android.app.PendingIntent
import android.content.Intent
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import gr.quaratra.tv.MainActivity
import gr.quaratra.tv.R

/** The player behind RadioViewModel's MediaController: one ExoPlayer and its MediaSession. */
class PlaybackService : MediaSessionService() {

    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        // The true flag lets the player manage audio focus itself, and noisy-audio handling pauses
        // playback when output turns noisy, such as when headphones are unplugged.
        val player = ExoPlayer.Builder(this)
            .setAudioAttributes(
                AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(),
                true,
            )
            .setHandleAudioBecomingNoisy(true)
            .build()
        val activity = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        session = MediaSession.Builder(this, player).setSessionActivity(activity).build()
        setMediaNotificationProvider(
            DefaultMediaNotificationProvider.Builder(this).build().apply { setSmallIcon(R.drawable.ic_notification) },
        )
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onDestroy() {
        // The player is released before the session that wraps it. The field is then nulled, so
        // later onGetSession calls get null.
        session?.run {
            player.release()
            release()
        }
        session = null
        super.onDestroy()
    }
}
