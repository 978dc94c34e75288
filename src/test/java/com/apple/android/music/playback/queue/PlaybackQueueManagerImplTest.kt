/*
 * Loads PlaybackQueueManagerImpl from StubServer through the catalog and library providers. It
 * checks the resulting order, the next and previous index arithmetic under repeat and shuffle,
 * insertion and removal, and persistence. setUp stores the fetched tokens on the
 * PlayerSessionBuilder instance and builds a fresh queue on a shared PlaybackContext. load starts
 * a provider with an add mode and polls until the queue holds the expected count. The persistence
 * test releases one queue and restores a second one from the same context.
 */
package com.apple.android.music.playback.queue

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.apple.android.music.playback.MediaItemMetadata
import com.apple.android.music.playback.PlaybackContext
import com.apple.android.music.playback.PlayerSessionBuilder
import com.lanrovex.trackdrop.stubserver.StubServer
import java.net.URL
import java.security.Security
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The queue loaded from the stand-in Apple Music API through the catalog and library providers. */
@RunWith(RobolectricTestRunner::class)
class PlaybackQueueManagerImplTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var playerContext: PlaybackContext
    /**
     * Reassigned in queueIsPersistedAndRestored, so tearDown releases whichever queue is current
     * at the end.
     */
    private lateinit var queue: PlaybackQueueManagerImpl

    @Before
    fun setUp() {
        // Robolectric puts Conscrypt first, and the JDK's TLS (the stand-in's and the player's) then fails on EC parameters.
        Security.removeProvider("Conscrypt")
        StubServer.start()
        PlayerSessionBuilder.getInstance(context)
            .setDeveloperToken(token("https://api.backend.example/api/v1/apple-music/developer-token", "GET", "developerToken"))
            .setUserToken(token("https://www.apple.com/stub/music-user-token", "POST", "musicUserToken"))
        playerContext = PlaybackContext(context)
        queue = newQueue()
    }

    @After
    fun tearDown() = queue.release()

    @Test
    fun catalogThenLibraryProviderLoadTheirItemsInOrder() {
        // Mode 1 loads the four catalog songs; mode 2 then puts the five library songs after them,
        // nine in all.
        load(CatalogPlaybackQueueItemProvider.Builder().containers(2, "pl.td-focus").build(), 1, 4)
        load(LibraryPlaybackQueueItemProvider.Builder().containers(2, "p.pl.td-drive").build(), 2, 9)
        assertEquals(listOf("Quiet Rooms", "Small Hours", "Lanterns", "Afterglow Circuit",
            "Neon Tide", "Blue Hour", "Northbound", "Midnight Letters", "Slow Satellite"), titles(queue))
        // Appending with mode 2 leaves the current item where mode 1 put it, at index 0.
        assertEquals(0, queue.currentIndex)
    }

    @Test
    fun repeatAndShuffleOrderNextAndPreviousIndex() {
        load(CatalogPlaybackQueueItemProvider.Builder().containers(2, "pl.td-focus").build(), 1, 4)
        // Four items and no repeat: nothing comes after index 3 and nothing before 0, so both
        // calls give -1.
        assertEquals(-1, queue.getNextPlaybackIndex(3))
        assertEquals(-1, queue.previousPlayableIndex(0))
        queue.applyRepeatMode(2)
        // Repeat mode 2 wraps around: after 3 comes 0, and before 0 comes 3.
        assertEquals(0, queue.getNextPlaybackIndex(3))
        assertEquals(3, queue.previousPlayableIndex(0))
        queue.applyRepeatMode(1)
        // Repeat mode 1 gives back the same index, 2 after 2.
        assertEquals(2, queue.getNextPlaybackIndex(2))

        val ordered = titles(queue)
        queue.setCurrentIndex(2)
        // Shuffling from index 2: whatever the new order, currentIndex must follow Lanterns to its
        // new position.
        queue.applyShuffleMode(1, true)
        val shuffled = titles(queue)
        assertEquals(ordered.sorted(), shuffled.sorted())
        assertEquals("Lanterns", shuffled[queue.currentIndex])
        val metadata = MediaItemMetadata()
        // The provider writes the queue's current modes into the playModes map, here shuffle 1 and
        // repeat 1.
        queue.currentProvider!!.fillPlayerItem(metadata, 0)
        assertEquals(1, metadata.playModes["shuffle-play-mode"])
        assertEquals(1, metadata.playModes["repeat-play-mode"])
        queue.applyShuffleMode(0, true)
        // Turning shuffle off restores the exact original order, with the current item back at
        // index 2.
        assertEquals(ordered, titles(queue))
        assertEquals(2, queue.currentIndex)
    }

    @Test
    fun upNextGoesAfterTheCurrentItemAndRemovesByQueueId() {
        load(CatalogPlaybackQueueItemProvider.Builder().containers(1, "2001").build(), 1, 3)
        // Mode 3 adds song 1013 after the three songs of container 2001, giving four.
        load(CatalogPlaybackQueueItemProvider.Builder().items(1, "1013").build(), 3, 4)
        assertEquals(listOf("Neon Tide", "Velvet Weather", "Afterglow Circuit", "Slow Satellite"), titles(queue))
        // getItemIdAtIndex gives the queue id that removeItem takes; index 1 is Velvet Weather.
        queue.removeItem(queue.getItemIdAtIndex(1))
        assertEquals(listOf("Neon Tide", "Afterglow Circuit", "Slow Satellite"), titles(queue))
        // Removing an item before the current one leaves the current item playing.
        queue.setCurrentIndex(2)
        queue.removeItem(queue.getItemIdAtIndex(0))
        // Removing Neon Tide at index 0 moves Slow Satellite from index 2 to 1, and currentIndex
        // follows it.
        assertEquals("Slow Satellite", titles(queue)[queue.currentIndex])
    }

    @Test
    fun queueIsPersistedAndRestored() {
        load(CatalogPlaybackQueueItemProvider.Builder().containers(1, "2001").build(), 1, 3)
        load(LibraryPlaybackQueueItemProvider.Builder().items(1, "i.1014").build(), 2, 4)
        queue.setCurrentIndex(3)
        queue.applyRepeatMode(2)
        // Both the items and the playback state, including index 3 and repeat 2, are saved before
        // the queue is released.
        queue.saveQueue()
        queue.savePlaybackState()
        val saved = titles(queue)
        queue.release()

        queue = newQueue()
        queue.restoreState()
        assertEquals(saved, titles(queue))
        assertEquals(3, queue.currentIndex)
        assertEquals(2, queue.repeatMode)
    }

    /**
     * Both handlers post to the main looper.
     */
    private fun newQueue() = PlaybackQueueManagerImpl(playerContext, Handler(Looper.getMainLooper()), Handler(Looper.getMainLooper()))

    /** Starts the provider with the given add mode and waits until the queue holds count items. */
    private fun load(provider: PlaybackQueueItemProvider, mode: Int, count: Int) {
        queue.setupProvider(provider, mode)
        val deadline = System.currentTimeMillis() + 20_000
        // Only sleeps and never runs the main looper, so the count must grow without it. After 20
        // s it fails, reporting how many items arrived.
        while (queue.itemCount < count) {
            check(System.currentTimeMillis() < deadline) { "queue holds ${queue.itemCount} of $count items" }
            Thread.sleep(20)
        }
    }

    /**
     * Titles for indices 0 until itemCount, in queue order; a null item fails through !!.
     */
    private fun titles(queue: PlaybackQueueManagerImpl) = (0 until queue.itemCount).map { queue.getItemAtIndex(it)!!.item.title }

    private fun token(url: String, method: String, field: String): String {
        val connection = URL(url).openConnection() as HttpsURLConnection
        connection.requestMethod = method
        return JSONObject(connection.inputStream.bufferedReader().readText()).getString(field)
    }
}
