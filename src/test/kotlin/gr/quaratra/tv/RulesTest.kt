package gr.quaratra.tv

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import gr.quaratra.standin.SeedMembership
import gr.quaratra.standin.SeedUpdate
import gr.quaratra.tv.data.Episode
import gr.quaratra.tv.data.Favorite
import gr.quaratra.tv.data.FavoriteItem
import gr.quaratra.tv.data.FavoritesStore
import gr.quaratra.tv.data.Handoff
import gr.quaratra.tv.data.HandoffCrypto
import gr.quaratra.tv.data.OffApi
import gr.quaratra.tv.data.ResumeStore
import gr.quaratra.tv.data.Show
import gr.quaratra.tv.data.Streams
import gr.quaratra.tv.data.Updater
import gr.quaratra.tv.data.WhisperStore
import gr.quaratra.tv.data.containsFavorite
import gr.quaratra.tv.ui.greekCaps
import gr.quaratra.tv.ui.minutesLeft
import gr.quaratra.tv.ui.offcastSubtitle
import java.net.Socket
import java.time.LocalDate
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The rules the jobs rest on. */
@RunWith(AndroidJUnit4::class)
class RulesTest {
    @get:Rule val host = TvHost()
    /**
     * A getter, so every use goes through Servers.standIn, which restarts the server here if
     * another sandbox last held its ports.
     */
    private val standIn get() = Servers.standIn
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun theLatestFutureMembershipWinsAndApiDatesReadAsAthensTime() {
        val memberships = standIn.accounts.getValue("nikos").memberships
        val year = LocalDate.now().year
        // One past end, one that does not parse, and two future ends in different formats; login
        // returns all of them as user_memberships.
        memberships += listOf(
            SeedMembership("a", "ios", "", "${year - 1}-01-01 00:00:00"),
            SeedMembership("b", "ios", "", "not a date"),
            SeedMembership("c", "ios", "", "${year + 1}-03-01T10:00:00+00:00"),
            SeedMembership("d", "ios", "", "${year + 1}-02-01 00:00:00"),
        )
        try {
            runBlocking { OffApi.login("nikos", Servers.password("nikos")) }
            // The March end wins over the February one even though it is written in the other
            // format, and premiumUntil keeps the server's text unchanged.
            assertEquals("${year + 1}-03-01T10:00:00+00:00", OffApi.session.value!!.premiumUntil)
        } finally {
            memberships.clear()
            runBlocking { OffApi.logout() }
        }
        // Athens is at UTC+3 in June, so 09:00 at +00:00 reads as 12:00.
        assertEquals(12, OffApi.parseApiDate("2026-06-01T09:00:00+00:00")!!.hour)
        // With no offset the time is taken as Athens time already.
        assertEquals(9, OffApi.parseApiDate("2026-06-01 09:00:00")!!.hour)
        assertNull(OffApi.parseApiDate(" "))
    }

    @Test
    fun aFavouriteToggleIsOptimisticRevertedOnFailureAndMatchesByTitleWithArtistOrFile() {
        Servers.paid("maria")
        runBlocking { OffApi.login("maria", Servers.password("maria")); FavoritesStore.load() }
        val before = FavoritesStore.items.value
        standIn.failing += "ToggleFavorite"
        try {
            val failed = runCatching { runBlocking { FavoritesStore.toggle(FavoriteItem("New", "Song", null, null, FavoriteItem.TRACK)) } }
            assertTrue(failed.isFailure)
            // The optimistic change must be reverted to exactly the earlier list.
            assertEquals(before, FavoritesStore.items.value)
        } finally {
            standIn.failing.clear()
        }
        val saved = listOf(Favorite(title = "Night Shift", artist = "DJ Foo", fileUrl = "https://x/1.wav"))
        assertTrue(saved.containsFavorite(FavoriteItem("night shift", "dj foo", null, null, 2)))
        // Another artist still matches when title and file URL agree.
        assertTrue(saved.containsFavorite(FavoriteItem("Night Shift", "Offcast", null, "https://x/1.wav", 2)))
        assertFalse(saved.containsFavorite(FavoriteItem("Night Shift", "Other", null, null, 2)))
    }

    @Test
    fun resumeKeepsPositionsFromHalfAMinuteNotInTheLastMinuteAndThe300Newest() {
        // 29 s is under the 30-second floor, so nothing is kept.
        ResumeStore.save("short", 29_000, 600_000)
        assertNull(ResumeStore.resumeAt("short"))
        ResumeStore.save("show", 200_000, 600_000)
        assertEquals(200_000L, ResumeStore.resumeAt("show"))
        // A later save below the floor clears the 200 s point.
        ResumeStore.save("show", 10_000, 600_000)
        assertNull(ResumeStore.resumeAt("show"))
        // 550 of 600 s leaves 50 s, inside the last minute: there is no resume point, but the
        // entry stays, marked finished.
        ResumeStore.save("end", 550_000, 600_000)
        assertNull(ResumeStore.resumeAt("end"))
        assertTrue(ResumeStore.entries.value.getValue("end").finished)
        (1..300).forEach { ResumeStore.save("n$it", 60_000, 600_000); Thread.sleep(0, 1) }
        // Capped at 300: older entries drop out and the newest, n300, remains.
        assertEquals(300, ResumeStore.entries.value.size)
        assertEquals(60_000L, ResumeStore.resumeAt("n300"))
    }

    @Test
    fun theFirstWhisperLoadMarksRepliesReadAndALaterReplyRaisesOneToast() {
        Servers.paid("maria")
        runBlocking { OffApi.login("maria", Servers.password("maria")); WhisperStore.load() }
        // The first load raises no toast and leaves nothing unread, whatever replies the account
        // already had.
        assertNull(WhisperStore.newReply.value)
        assertFalse(WhisperStore.unread.value)
        // addWhisper gives it the highest id so far plus one.
        standIn.studioReply("maria", "A new reply")
        runBlocking { WhisperStore.load() }
        assertEquals("A new reply", WhisperStore.newReply.value?.text)
        assertTrue(WhisperStore.unread.value)
        WhisperStore.dismissReply()
        runBlocking { WhisperStore.load() }
        assertNull(WhisperStore.newReply.value)
    }

    @Test
    fun aSealedBoxOpensWithTheRightKeyOnly() {
        val asker = HandoffCrypto.newKeyPair()
        val (key, box) = HandoffCrypto.seal("secret".toByteArray(), HandoffCrypto.publicKey(asker))
        assertArrayEquals("secret".toByteArray(), HandoffCrypto.open(box, key, asker.private))
        assertTrue(runCatching { HandoffCrypto.open(box, key, HandoffCrypto.newKeyPair().private) }.isFailure)
        // Changing one byte of the box must make open fail rather than return altered data.
        val altered = Base64.getDecoder().decode(box).also { it[20] = (it[20] + 1).toByte() }
        assertTrue(runCatching { HandoffCrypto.open(Base64.getEncoder().encodeToString(altered), key, asker.private) }.isFailure)
    }

    @Test
    fun aHostHoldsOneRequestAtATimeAndADeclineAnswersNo() {
        val job = CoroutineScope(Dispatchers.IO).launch { Handoff.host(app) }
        try {
            val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
            val key = NsdServiceInfo().apply { serviceName = "robolectric"; serviceType = Handoff.SERVICE_TYPE }
            val deadline = System.currentTimeMillis() + 10_000
            // Polls up to 10 s for the host's NSD registration; if none appears, the !! below
            // fails the test.
            while (nsd.getRegistrationListener(key) == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
            val port = nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(key))!!.port
            val ask = """{"v":1,"device":"Kitchen TV","platform":"mac","key":"${HandoffCrypto.publicKey(HandoffCrypto.newKeyPair())}"}""" + "\n"
            Socket("127.0.0.1", port).use { first ->
                first.getOutputStream().write(ask.toByteArray())
                while (Handoff.request.value == null) Thread.sleep(20)
                assertEquals("Mac", Handoff.request.value!!.platform)
                Socket("127.0.0.1", port).use { second ->
                    second.getOutputStream().write(ask.toByteArray())
                    // A second asker is refused at once while the first request is pending.
                    assertEquals("""{"approved":false}""", second.getInputStream().bufferedReader().readLine())
                }
                Handoff.request.value!!.decline()
                assertEquals("""{"approved":false}""", first.getInputStream().bufferedReader().readLine())
            }
        } finally {
            job.cancel()
        }
    }

    @Test
    fun onlyANewerBuildIsOfferedAndADamagedDownloadIsRefused() {
        val served = standIn.updates.toList()
        try {
            standIn.updates.clear()
            // Code 29 must not count as newer than the build under test.
            standIn.updates += SeedUpdate("1.1.27", 29, "2026-11-16", emptyList(), 1000)
            runBlocking { Updater.check() }
            assertNull(Updater.state.value.available)
            standIn.updates += SeedUpdate("1.2.0", 31, "2026-12-12", emptyList(), 300_000, sha256 = "0".repeat(64))
            runBlocking { Updater.check() }
            assertEquals("1.2.0", Updater.state.value.available?.version)
            // check also downloads the offered build, and the mismatch ends in Error.
            assertEquals(Updater.Status.Error, Updater.state.value.status)
            assertTrue(Updater.state.value.error!!.contains("the file is damaged"))
        } finally {
            standIn.updates.clear(); standIn.updates += served
        }
    }

    @Test
    fun textAndTimeRules() {
        // The name matches ignoring case and the diaeresis, and the date between the dashes is
        // dropped.
        assertEquals("Jazz night", offcastSubtitle("DJ Föo - 12/03/2024 - Jazz night", "dj foo"))
        assertNull(offcastSubtitle("DJ Foo (12.03)", "DJ Foo"))
        // Greek accents drop in capitals but the diaeresis stays (ΐ to Ϊ), while Latin é keeps its
        // accent.
        assertEquals("ΚΑΦΕΣ ΚΑΪΚΙ CAFÉ", greekCaps("καφές καΐκι café"))
        // An end of 00:00 means midnight, so 23:59 is on air.
        assertTrue(Show(timeStart = "22:00", timeEnd = "00:00").isOnAir("23:59"))
        assertFalse(Show(timeStart = "08:00", timeEnd = "16:00").isOnAir("16:00"))
        assertEquals("07.12.2026", Episode(publishedDate = "2026-12-07 10:00:00").date)
        assertEquals("", Episode(publishedDate = "7 Dec").date)
        // The duplicate URL appears once and the rtmp stream is left out.
        assertEquals(
            listOf("https://hi", "https://fail"),
            Streams(lowBitrateAac = "https://hi", highBitrateAac = "https://hi", highBitrateMp3 = "rtmp://x", failoverMp3 = "https://fail").ordered(),
        )
        // Rounds up: 61 s is just over a minute, shown as 2′, and 0 shows 1′.
        assertEquals("2′", minutesLeft(61_000))
        assertEquals("1′", minutesLeft(0))
        // Above an hour the result is hours and two-digit minutes.
        assertEquals("2h 05′", minutesLeft(125 * 60_000L))
    }
}
