/*
 * Checks against the local StubServer that the playback library's load handler resolves a catalog
 * song's asset, first from the play endpoint, then, once the song has been played and downloaded,
 * from the HLS cache with the server stopped. setUp signs the shared PlayerSessionBuilder in with
 * tokens fetched from the server and builds the PlaybackContext that loader and song share.
 * waitFor drives the Robolectric main looper while background threads do the network work.
 */
package com.apple.android.music.playback

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.apple.android.music.playback.model.PlayerMediaItem
import com.apple.android.music.playback.preferences.MediaPlaybackPreferences
import com.apple.android.music.playback.queue.CatalogPlaybackQueueItemProvider
import com.apple.android.music.playback.queue.PlaybackQueueManagerImpl
import com.lanrovex.trackdrop.stubserver.StubServer
import java.net.URL
import java.time.Duration
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

/** A catalog song's asset resolved by the library's loader: from the stand-in's play endpoint, then from the HLS cache. */
@RunWith(RobolectricTestRunner::class)
class AssetLoaderTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var playerContext: PlaybackContext

    @Before
    fun setUp() {
        // The server must be up before the token requests below.
        StubServer.start()
        // PlayerSessionBuilder is obtained per context as a shared instance, so these tokens and
        // the storefront apply to every library object built afterwards.
        PlayerSessionBuilder.getInstance(context)
            .setDeveloperToken(token("https://api.backend.example/api/v1/apple-music/developer-token", "GET", "developerToken"))
            .setUserToken(token("https://www.apple.com/stub/music-user-token", "POST", "musicUserToken"))
            .setStoreFrontId("us")
        playerContext = PlaybackContext(context)
    }

    /** The HLS cache test stops the server; later tests find it running. */
    @After
    fun tearDown() = StubServer.start()

    @Test
    fun assetUrlComesFromThePlayEndpoint() {
        // song() builds the queue item first, then loader() wraps it in a handler; createStream
        // resolves the asset over the network.
        val asset = loader(song("1001")).createStream()!!
        assertEquals("https://media.backend.example/audio/songs-1001.wav", asset.url)
        assertEquals(8, asset.assetType)
    }

    /** Played once, the song is downloaded into the HLS cache; with HLS playback on, the loader then takes it from there, offline. */
    @Test
    fun downloadedAssetIsFoundInTheHlsCacheAndLoadedFromIt() {
        // Robolectric's device reports no free space unless told, and the download task then stops.
        ShadowStatFs.registerStats(context.cacheDir, 100_000, 100_000, 100_000)
        val url = "https://media.backend.example/audio/songs-1003.wav"
        // Read while the server still runs, so the wait below can tell when the cached file is
        // complete.
        val size = URL(url).openConnection().contentLengthLong
        val controller = PlaybackCoreFactory.create(playerContext, Handler(Looper.getMainLooper()))
        // A queue of one catalog item; its contents load asynchronously, hence the wait.
        controller.playbackQueue.setupProvider(CatalogPlaybackQueueItemProvider.Builder().items(1, "1003").build(), 1)
        waitFor { controller.playbackQueue.itemCount == 1 }
        // Playing the item starts its download into the HLS cache.
        controller.playNextItem()
        val cache = PlaybackCacheHolder.instance!!.hlsAssetCache
        val file = cache.getAssetFile(1003, "songs-1003.wav")!!
        // The file must reach full size and the download manager must hold no entries, so writing
        // has finished before the server is stopped.
        waitFor { file.length() == size && controller.downloadManager.statesByKey.isEmpty() }
        // The cache keeps the source URL as the asset's manifest.
        assertEquals(url, cache.getAssetData(1003).manifest)
        // Stopped, so that its player does not go on beside later tests.
        controller.stop()

        // With the server gone, only the cache can answer the next request.
        StubServer.stop()
        // Set before loader() below, so the new handler is built with it.
        MediaPlaybackPreferences.with(context).setLosslessEnabled(true)
        // The item is taken from the controller's queue, the same one that was downloaded.
        val asset = loader(controller.getCurrentItem()!!.item).createStream()!!
        assertEquals(url, asset.url)
        // The flavor shows the asset came through the cache path.
        assertEquals("HLS", asset.flavor)
    }

    /**
     * The listener overrides nothing, so failures are not recorded here.
     */
    private fun loader(item: PlayerMediaItem): PlaybackLoadHandler {
        val listener = object : ErrorListener {}
        val requests = PlaybackAssetRequestManager(playerContext,
            DataSaverQualitySelector(playerContext, DefaultQualityPreferences.instance.create(context)), AssetRequester(playerContext, listener), listener)
        return requests.createRequestHandler(item, Looper.getMainLooper(), requests, false)!!
    }

    /**
     * Each round runs 20 ms of main-looper time and sleeps 20 ms of real time so network threads
     * progress; it throws "timed out" after 20 s of wall-clock time.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    /**
     * A fresh queue manager on the main looper turns the id into a PlayerMediaItem; the item loads
     * asynchronously, hence the wait.
     */
    private fun song(id: String): PlayerMediaItem {
        val queue = PlaybackQueueManagerImpl(playerContext, Handler(Looper.getMainLooper()), Handler(Looper.getMainLooper()))
        queue.setupProvider(CatalogPlaybackQueueItemProvider.Builder().items(1, id).build(), 1)
        waitFor { queue.itemCount == 1 }
        return queue.getItemAtIndex(0)!!.item
    }

    /**
     * Returns one string field of the server's JSON reply; an HTTP failure throws when inputStream
     * is read.
     */
    private fun token(url: String, method: String, field: String): String {
        val connection = URL(url).openConnection() as HttpsURLConnection
        connection.requestMethod = method
        return JSONObject(connection.inputStream.bufferedReader().readText()).getString(field)
    }
}
