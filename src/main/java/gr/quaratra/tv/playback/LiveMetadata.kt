package gr.quaratra.tv.playback

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaMetadata
import gr.quaratra.tv.R
import gr.quaratra.tv.data.NowPlaying
import gr.quaratra.tv.data.OffApi
import gr.quaratra.tv.data.Schedule
import gr.quaratra.tv.ui.stationTime
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicInteger

/** Builds the MediaMetadata for the live stream. */
object LiveMetadata {

    // Counts the screens currently using playback.
    val screens = AtomicInteger(0)

    // The Free and HD stream URLs.
    const val FREE_STREAM = "https://s3.stream.example:17062/stream"
    const val HD_STREAM = "https://hd-stream.nightwave.example/"

    fun build(context: Context, nowPlaying: NowPlaying?, schedule: Schedule?): MediaMetadata {
        // Track info only shows to signed-in listeners.
        val track = nowPlaying?.track?.takeIf { OffApi.session.value != null && it.name.isNotBlank() }
        val cet = stationTime()
        val shows = schedule?.shows.orEmpty()
        val onAirProducer = nowPlaying?.producer?.takeIf {
            // A producer named "offradio" in any case counts as none, so the on-air show's name is
            // used instead.
            it.displayName.isNotBlank() && !it.displayName.equals("offradio", ignoreCase = true)
        }
        val onAirShow = shows.firstOrNull { it.isOnAir(cet) }
        // A producer's name wins over the show's; an empty show name counts as absent.
        val showName = onAirProducer?.displayName ?: onAirShow?.displayName?.takeIf { it.isNotEmpty() }
        // The first show in list order that starts after the current station time.
        val nextShow = shows.firstOrNull { it.timeStart > cet }

        val md = MediaMetadata.Builder()
            .setAlbumTitle("Nightwave")
            .setIsPlayable(true)

        if (track != null) {
            // Blank parts are dropped, e.g. "Song – Artist", or just "Song".
            val title = listOf(track.name, track.artist).filter { it.isNotBlank() }.joinToString(" – ")
            // For example "Live · Show", or just "Live" when no show name is known.
            val artist = listOfNotNull("Live", showName).joinToString(" · ")
            md.setTitle(title)
                .setArtist(artist)
                .setArtworkUri(track.coverUrl?.let { Uri.parse(it) })
        } else if (showName != null) {
            // Time window of the producer, or of the show when no producer is known
            val tStart = onAirProducer?.timeStart ?: onAirShow?.timeStart
            val tEnd   = onAirProducer?.timeEnd   ?: onAirShow?.timeEnd
            // Title is the producer name (or show name when no producer identified)
            md.setTitle(showName)
                // Artist line: "Live" + producer time window + next show hint
                .setArtist(listOfNotNull(
                    "Live",
                    if (tStart != null && tEnd != null) "$tStart – $tEnd" else null,
                    nextShow?.let { "next: ${it.displayName}" }
                ).joinToString(" · "))
            // Artwork: producer image when known, otherwise the show's art, otherwise the station logo
            val artUri = onAirProducer?.producerImage ?: onAirShow?.image
            if (artUri != null) {
                md.setArtworkUri(Uri.parse(artUri))
            } else {
                md.setArtworkData(artwork(context), MediaMetadata.PICTURE_TYPE_FRONT_COVER)
            }
        } else {
            md.setTitle("Nightwave · Live")
                .setArtist("Turn your radio off")
                .setArtworkData(artwork(context), MediaMetadata.PICTURE_TYPE_FRONT_COVER)
        }
        return md.build()
    }

    /**
     * Rendered on the first call and reused after that, so later contexts are ignored.
     */
    private var stationArtwork: ByteArray? = null

    private fun artwork(context: Context): ByteArray {
        stationArtwork?.let { return it }
        val size = 512
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(android.graphics.Color.rgb(255, 0, 32)) // red background behind the logo
        ContextCompat.getDrawable(context, R.drawable.off_logo)?.let { logo ->
            val w = (size * 0.62f).toInt()
            // Keeps the logo's aspect ratio: w = 317, so a 200×100 logo gets h = 158.
            val h = w * logo.intrinsicHeight / logo.intrinsicWidth
            // Centred: with w = 317 the left edge is 97 and the right edge is 414.
            logo.setBounds((size - w) / 2, (size - h) / 2, (size + w) / 2, (size + h) / 2)
            logo.draw(canvas)
        }
        // PNG is lossless, so the quality value of 100 has no effect.
        val out = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        stationArtwork = out.toByteArray()
        return stationArtwork!!
    }
}
