/*
 * Drives the container's playback engine after connectAppleMusic and checks the PlaybackState that
 * playbackState holds. Commands return before their effect shows, so each step is followed by
 * waitFor, which polls the state while the main looper advances. StubServer starts once for the
 * class. The engine is released after every test.
 */
package com.lanrovex.trackdrop.playback

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.lanrovex.trackdrop.AppContainer
import com.lanrovex.trackdrop.TrackDropApplication
import com.lanrovex.trackdrop.connectAppleMusic
import com.lanrovex.trackdrop.core.model.AppleMusicCollection
import com.lanrovex.trackdrop.core.model.AppleMusicCollectionKind
import com.lanrovex.trackdrop.core.model.AppleMusicSong
import com.lanrovex.trackdrop.core.model.MusicAtmosPreference
import com.lanrovex.trackdrop.core.model.MusicAudioQuality
import com.lanrovex.trackdrop.core.model.PlaybackState
import com.lanrovex.trackdrop.core.model.RepeatMode
import com.lanrovex.trackdrop.stubserver.StubServer
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Playback jobs through MusicKitAppleMusicPlaybackEngine, the library and its stand-ins, and the state the UI reads. */
@RunWith(RobolectricTestRunner::class)
class AppleMusicPlaybackTest {
    /**
     * Read once per test instance; refreshPlaybackEngine replaces the engine inside it, so tests
     * reach the engine through the container each time.
     */
    private val container: AppContainer = ApplicationProvider.getApplicationContext<TrackDropApplication>().container
    /**
     * A getter, so every poll reads the newest state.
     */
    private val state get() = container.playbackState.value

    private fun connect() = connectAppleMusic(container)

    // Lets the library's threads and the main looper run until the state the UI reads holds.
    private fun waitFor(what: String, condition: (PlaybackState) -> Boolean) {
        // At most 200 polls 50 ms apart: about 10 s of real time and 10 s of looper time before
        // giving up.
        repeat(200) {
            if (condition(state)) return
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        // Checked once more after the last poll, with the state in the message to show what was
        // reached.
        assertTrue("$what: $state", condition(state))
    }

    // The controller's threads stop with the engine, so no later test shares the machine with them.
    @After
    fun release() = container.playbackEngine.release()

    /**
     * Title and artist are blank; the titles asserted later, e.g. 1001 as Neon Tide, come from the
     * library's answer.
     */
    private fun song(id: String) = AppleMusicSong(id, "", "")

    @Test
    fun theNextEngineRestoresTheQueue() {
        connect()
        container.playbackEngine.playCollection(AppleMusicCollection("2001", AppleMusicCollectionKind.ALBUM, "Night Signals", "", null))
        waitFor("album") { it.current?.title == "Neon Tide" && it.queue.size == 2 }
        // A new engine must show the same current song and queue as the old one.
        container.refreshPlaybackEngine()
        waitFor("restored") { it.current?.title == "Neon Tide" && it.queue.map(AppleMusicSong::title) == listOf("Afterglow Circuit", "Slow Satellite") }
    }

    @Test
    fun aStationLoadsWhileShuffleIsOn() {
        connect()
        val engine = container.playbackEngine
        engine.playCollection(AppleMusicCollection("2002", AppleMusicCollectionKind.ALBUM, "Paper Boats", "", null))
        waitFor("album") { it.current?.title == "Paper Boats" && it.isPlaying }
        engine.toggleShuffle()
        waitFor("shuffle") { it.shuffle }
        engine.playStation(AppleMusicCollection("ra.td-indie", AppleMusicCollectionKind.STATION, "Indie Pop Radio", "", null))
        // A song from any album other than Paper Boats shows that the station replaced the album
        // even with shuffle on.
        waitFor("station") { it.isPlaying && (listOfNotNull(it.current) + it.queue).any { s -> s.album != "Paper Boats" } }
    }

    @Test
    fun aLiveStationPlaysItsStream() {
        connect()
        container.playbackEngine.playStation(AppleMusicCollection("ra.1002", AppleMusicCollectionKind.STATION, "TrackDrop Live", "", null, isLive = true))
        waitFor("live station") { it.isPlaying && it.current?.title == "TrackDrop Live" && it.message == null }
    }

    @Test
    fun playbackJobsRunThroughTheEngineAndTheLibrary() {
        connect()
        val engine = container.playbackEngine
        // Confirms the container built the MusicKit engine once connected.
        assertTrue(engine is MusicKitAppleMusicPlaybackEngine)

        engine.playNow(song("1001"))
        // 214_000 ms is 3 min 34 s.
        waitFor("playing now") { it.current?.title == "Neon Tide" && it.isPlaying && it.durationMs == 214_000L }
        waitFor("position moves") { it.positionMs > 0 }
        waitFor("delivered variant") { it.deliveredAudioQuality == "ALAC · Lossless" }
        engine.addUpNext(song("1005"))
        // The queue must hold only the added song, Blue Hour.
        waitFor("up next") { it.queue.map(AppleMusicSong::title) == listOf("Blue Hour") }
        engine.pause()
        waitFor("paused") { !it.isPlaying }
        engine.resume()
        waitFor("resumed") { it.isPlaying }
        engine.next()
        waitFor("next") { it.current?.title == "Blue Hour" }
        engine.previous()
        waitFor("previous") { it.current?.title == "Neon Tide" }
        engine.cycleRepeat()
        waitFor("repeat all") { it.repeat == RepeatMode.ALL }

        engine.playStation(AppleMusicCollection("ra.td-indie", AppleMusicCollectionKind.STATION, "Indie Pop Radio", "", null))
        // Any current song other than Neon Tide shows that the station took over.
        waitFor("station") { it.isPlaying && it.current != null && it.current?.title != "Neon Tide" }
        engine.playCollection(AppleMusicCollection("2001", AppleMusicCollectionKind.ALBUM, "Night Signals", "", null))
        waitFor("album") { it.current?.title == "Neon Tide" && it.queue.map(AppleMusicSong::title) == listOf("Afterglow Circuit", "Slow Satellite") }
        engine.toggleShuffle()
        waitFor("shuffle") { it.shuffle }
        engine.playCollection(AppleMusicCollection("pl.td-drive", AppleMusicCollectionKind.PLAYLIST, "Late Night Drive", "", null), shuffle = true)
        waitFor("playlist shuffled") {
            // Sorted so the check holds whatever order shuffle chose.
            it.shuffle && (listOfNotNull(it.current) + it.queue).map(AppleMusicSong::title).sorted() ==
                listOf("Blue Hour", "Midnight Letters", "Neon Tide", "Northbound", "Slow Satellite")
        }
        // Taken before the format changes, so the check below can see a different song start.
        val playing = state.current?.title
        engine.setAudioQuality(MusicAudioQuality.LOSSLESS)
        engine.setAtmosPreference(MusicAtmosPreference.OFF)
        waitFor("quality") { it.requestedPlaybackFormat == "Lossless · Atmos Off" }
        waitFor("the next song after Lossless") { it.current?.title != playing && it.isPlaying && it.positionMs > 0 }
        engine.clearQueue()
        // Clearing the queue is expected to stop playback too.
        waitFor("queue cleared") { it.queue.isEmpty() && !it.isPlaying }
        engine.playNow(song("9999"))
        // An id the library does not know must surface as a message.
        waitFor("error shown") { it.message?.startsWith("Apple Music playback error") == true }
    }

    companion object {
        /**
         * Runs once, before any instance of the class is made.
         */
        @BeforeClass @JvmStatic fun start() = StubServer.start()
    }
}
