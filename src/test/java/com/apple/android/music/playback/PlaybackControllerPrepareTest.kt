/*
 * Drives the playback core from a one-song catalog queue to playback state 3, then checks which
 * song and audio format it settled on. setUp starts StubServer and fetches a developer token and a
 * music user token from it over HTTPS. It stores both tokens, with storefront "us", on the
 * PlayerSessionBuilder instance before any controller exists. The test then builds the controller
 * on the main looper, fills its queue, starts the next item, and waits with waitFor after each
 * asynchronous step.
 */
package com.apple.android.music.playback

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.apple.android.music.playback.queue.CatalogPlaybackQueueItemProvider
import com.lanrovex.trackdrop.stubserver.StubServer
import java.net.URL
import java.time.Duration
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The playback core prepares a catalog song of its queue up to a ready media period, with the stand-in server and player. */
@RunWith(RobolectricTestRunner::class)
class PlaybackControllerPrepareTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun setUp() {
        StubServer.start()
        // The controller is created later, in the test, so these settings must be in place on the
        // instance getInstance returns before then.
        PlayerSessionBuilder.getInstance(context)
            .setDeveloperToken(token("https://api.backend.example/api/v1/apple-music/developer-token", "GET", "developerToken"))
            .setUserToken(token("https://www.apple.com/stub/music-user-token", "POST", "musicUserToken"))
            .setStoreFrontId("us")
    }

    @Test
    fun queueItemIsPreparedToAReadyPeriod() {
        val controller = PlaybackCoreFactory.create(PlaybackContext(context), Handler(Looper.getMainLooper()))
        // Asks for one catalog item with id 1002; the trailing 1 is the add mode setupProvider
        // takes. Loading is asynchronous, so the queue must report one item before playNextItem
        // can pick it.
        controller.playbackQueue.setupProvider(CatalogPlaybackQueueItemProvider.Builder().items(1, "1002").build(), 1)
        waitFor { controller.playbackQueue.itemCount == 1 }
        controller.playNextItem()
        // The controller's handler posts to the main looper, so this state is reached only while
        // waitFor keeps idling that looper.
        waitFor { controller.playbackState == 3 }
        assertEquals("Afterglow Circuit", controller.getCurrentItem()!!.item.title)
        // The renderer reads the asset the play endpoint named (its format is taken from the URL's extension).
        assertEquals("wav", controller.getAudioFormat()!!.codec)
        controller.stop()
    }

    /**
     * Polls for up to 20 s. Each round moves the paused main looper's clock 20 ms, running the
     * tasks due by then, and sleeps 20 ms of real time for work on other threads. Passing the
     * deadline throws IllegalStateException with "timed out".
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
     * Sends the request with the given method, reads the whole body as JSON and returns the named
     * string field; org.json's getString throws if that field is absent.
     */
    private fun token(url: String, method: String, field: String): String {
        val connection = URL(url).openConnection() as HttpsURLConnection
        connection.requestMethod = method
        return JSONObject(connection.inputStream.bufferedReader().readText()).getString(field)
    }
}
