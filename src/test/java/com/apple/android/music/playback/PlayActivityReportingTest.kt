/*
 * Drives ReportingServiceApi26 through onHandleWork with play-activity intents and checks
 * PafEventsDatabase. An event with end reason 7 is stored with its metadata intact, and a
 * following event with end reason 3 sends what is stored to the StubServer and leaves the table
 * empty. The server starts once for the class, and the tokens are set on the shared session before
 * the service is built.
 */
package com.apple.android.music.playback

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.apple.android.music.playback.player.MediaPlayerContextFactory
import com.apple.android.music.playback.reporting.ReportingService
import com.apple.android.music.playback.reporting.ReportingServiceApi26
import com.lanrovex.trackdrop.stubserver.StubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.HttpURLConnection
import java.net.URL

/** A played item's play-activity event goes through the reporting service into PafEventsDatabase, and out to the stand-in. */
@RunWith(RobolectricTestRunner::class)
class PlayActivityReportingTest {
    @Test
    fun playedItemIsStoredThenSentOnPause() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Both tokens are set before the service exists; no storefront is set here.
        PlayerSessionBuilder.getInstance(context)
            .setDeveloperToken(token("GET", "https://api.backend.example/api/v1/apple-music/developer-token", "developerToken"))
            .setUserToken(token("POST", "https://www.apple.com/stub/music-user-token", "musicUserToken"))
        // Robolectric builds the service and runs its onCreate.
        val service = Robolectric.buildService(ReportingServiceApi26::class.java).create().get()

        // End reason 7 leaves the event in storage without sending it.
        service.onHandleWork(event(eventType = 0, endReason = 7, song = 1001L))
        // A new PafEventsDatabase over a new player context reads what the service wrote.
        val stored = PafEventsDatabase(MediaPlayerContextFactory.createPlayerContext(context)).readEvents()
        assertEquals(1, stored.size)
        // Each field set in event() comes back unchanged from storage.
        val played = (stored[0] as PafEventEntry).metadata
        assertEquals(1001L, played.subscriptionStoreId)
        assertEquals(7, played.eventEndReasonType)
        assertEquals(180_000L, played.itemEndPosition)
        assertEquals(mapOf("shuffle" to 1), played.playMode)

        // A pause is sent at once, with what was stored before; the stand-in takes them and the table empties.
        service.onHandleWork(event(eventType = 0, endReason = 3, song = 1002L))
        // An empty table after the second event shows both the earlier and the new event have left
        // storage.
        assertEquals(0, PafEventsDatabase(MediaPlayerContextFactory.createPlayerContext(context)).readEvents().size)
    }

    /**
     * Builds the intent the service reads: a MediaItemMetadata with 180,000 duration and end
     * position, wrapped in PlayActivityEvent under EXTRA_PLAY_ACTIVITY_EVENT.
     */
    private fun event(eventType: Int, endReason: Int, song: Long): Intent {
        val item = MediaItemMetadata().apply {
            subscriptionStoreId = song
            duration = 180_000L
            itemEndPosition = 180_000L
            this.eventType = eventType
            eventEndReasonType = endReason
            playMode = hashMapOf("shuffle" to 1)
        }
        return Intent("com.apple.android.music.playback.reporting.PLAY_ACTIVITY")
            .putExtra(ReportingService.EXTRA_PLAY_ACTIVITY_EVENT, PlayActivityEvent(item))
    }

    /**
     * Sends no body, even for POST, and returns the reply's field named by key.
     */
    private fun token(method: String, url: String, key: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = method
        return JSONObject(connection.inputStream.bufferedReader().readText()).getString(key)
    }

    companion object {
        @BeforeClass @JvmStatic fun start() = StubServer.start()
    }
}
