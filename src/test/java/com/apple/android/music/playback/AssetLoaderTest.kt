package com.apple.android.music.playback

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.apple.android.music.playback.model.PlayerMediaItem
import com.apple.android.music.playback.queue.CatalogPlaybackQueueItemProvider
import com.apple.android.music.playback.queue.PlaybackQueueManagerImpl
import com.lanrovex.trackdrop.stubserver.StubServer
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A catalog song's asset resolved by the library's loader: from the stand-in's play endpoint, then from the HLS cache. */
@RunWith(RobolectricTestRunner::class)
class AssetLoaderTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var playerContext: PlaybackContext

    @Before
    fun setUp() {
        StubServer.start()
        PlayerSessionBuilder.getInstance(context)
            .setDeveloperToken(token("https://api.backend.example/api/v1/apple-music/developer-token", "GET", "developerToken"))
            .setUserToken(token("https://www.apple.com/stub/music-user-token", "POST", "musicUserToken"))
            .setStoreFrontId("us")
        playerContext = PlaybackContext(context)
    }

    @Test
    fun assetUrlComesFromThePlayEndpoint() {
        val item = song("1001")
        val listener = object : ErrorListener {}
        val requests = PlaybackAssetRequestManager(playerContext,
            DataSaverQualitySelector(playerContext, DefaultQualityPreferences.instance.create(context)), AssetRequester(playerContext, listener), listener)
        val loader = requests.createRequestHandler(item, Looper.getMainLooper(), requests, false)!!
        val asset = loader.createStream()!!
        assertEquals("https://media.backend.example/audio/songs-1001.wav", asset.url)
    }

    private fun song(id: String): PlayerMediaItem {
        val queue = PlaybackQueueManagerImpl(playerContext, Handler(Looper.getMainLooper()), Handler(Looper.getMainLooper()))
        queue.setupProvider(CatalogPlaybackQueueItemProvider.Builder().items(1, id).build(), 1)
        val deadline = System.currentTimeMillis() + 20_000
        while (queue.itemCount < 1) {
            check(System.currentTimeMillis() < deadline) { "the queue stayed empty" }
            Thread.sleep(20)
        }
        return queue.getItemAtIndex(0)!!.item
    }

    private fun token(url: String, method: String, field: String): String {
        val connection = URL(url).openConnection() as HttpsURLConnection
        connection.requestMethod = method
        return JSONObject(connection.inputStream.bufferedReader().readText()).getString(field)
    }
}
