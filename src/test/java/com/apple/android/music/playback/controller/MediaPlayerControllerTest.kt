/*
 * Exercises the controller from MediaPlayerControllerFactory.createLocalController end to end. It
 * covers loading catalog queues, playing and skipping both ways, repeat and shuffle, adding and
 * removing queue items, and the play-activity events that playing and stopping produce. Each test
 * records listener callbacks as short strings in heard, then issues commands. It waits with await
 * for the matching callback or controller state while the main looper's clock is advanced. A
 * shadowed job scheduler collects the reporting intents in the companion's enqueued list, which
 * the last test replays into the reporting service.
 */
package com.apple.android.music.playback.controller

import android.app.job.JobInfo
import android.app.job.JobWorkItem
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.apple.android.music.playback.PafEventEntry
import com.apple.android.music.playback.PafEventsDatabase
import com.apple.android.music.playback.PlayActivityEvent
import com.apple.android.music.playback.model.MediaPlayerException
import com.apple.android.music.playback.model.PlayerQueueItem
import com.apple.android.music.playback.player.MediaPlayerContextFactory
import com.apple.android.music.playback.queue.CatalogPlaybackQueueItemProvider
import com.apple.android.music.playback.queue.PlaybackModeContainer
import com.apple.android.music.playback.queue.PlaybackQueueItemsAdded
import com.apple.android.music.playback.reporting.ReportingService
import com.apple.android.music.playback.reporting.ReportingServiceApi26
import com.apple.android.sdk.authentication.TokenProvider
import com.lanrovex.trackdrop.stubserver.StubServer
import java.net.URL
import java.time.Duration
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowJobScheduler

/** The public controller, built by the factory, plays catalog queues from the stand-in server (songs of 3 s). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MediaPlayerControllerTest.WorkKeepingJobScheduler::class])
class MediaPlayerControllerTest {
    /** Robolectric drops the work enqueued for a JobIntentService; this keeps it, so the test can hand it to the service. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    class WorkKeepingJobScheduler : ShadowJobScheduler.ShadowJobSchedulerImpl() {
        /**
         * Records each work item's intent, then delegates, so the returned result and the
         * scheduling stay those of the parent shadow.
         */
        @Implementation
        override fun enqueue(job: JobInfo, work: JobWorkItem): Int {
            // Writes to the companion list because Robolectric, not the test, creates this shadow
            // instance.
            enqueued += work.intent
            return super.enqueue(job, work)
        }
    }

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var controller: MediaPlayerController
    /**
     * Callback log in arrival order, such as "state 1", "item Quiet Rooms", "added 3" or "repeat
     * 2". Tests match entries by prefix or by exact text.
     */
    private val heard = mutableListOf<String>()
    /**
     * Set by onPlaybackError; await fails as soon as it is non-null.
     */
    private var error: MediaPlayerException? = null

    private val listener = object : MediaPlayerController.Listener {
        override fun onPlayerStateRestored(controller: MediaPlayerController) {}
        override fun onPlaybackStateChanged(controller: MediaPlayerController, oldState: Int, newState: Int) { heard += "state $newState" }
        override fun onPlaybackStateUpdated(controller: MediaPlayerController) {}
        override fun onBufferingStateChanged(controller: MediaPlayerController, buffering: Boolean) {}
        // A null current item is logged as "item null".
        override fun onCurrentItemChanged(controller: MediaPlayerController, previous: PlayerQueueItem?, current: PlayerQueueItem?) {
            heard += "item ${current?.item?.title}"
        }
        override fun onItemEnded(controller: MediaPlayerController, item: PlayerQueueItem, position: Long) {}
        override fun onMetadataUpdated(controller: MediaPlayerController, item: PlayerQueueItem) {}
        override fun onPlaybackQueueChanged(controller: MediaPlayerController, items: List<PlayerQueueItem>) {}
        override fun onPlaybackQueueItemsAdded(controller: MediaPlayerController, itemsAdded: PlaybackQueueItemsAdded) {
            heard += "added ${itemsAdded.insertionType}"
        }
        override fun onPlaybackError(controller: MediaPlayerController, error: MediaPlayerException) { this@MediaPlayerControllerTest.error = error }
        override fun onPlaybackModeChanged(controller: MediaPlayerController, mode: PlaybackModeContainer) {
            // Logs both fields of the container; a field left unset prints as null, as in "modes 2
            // null".
            heard += "modes ${mode.repeatMode} ${mode.shuffleMode}"
        }
        override fun onPlaybackRepeatModeChanged(controller: MediaPlayerController, mode: Int) { heard += "repeat $mode" }
        override fun onPlaybackShuffleModeChanged(controller: MediaPlayerController, mode: Int) { heard += "shuffle $mode" }
    }

    @Before
    fun setUp() {
        // enqueued lives in the companion and so persists across tests; clearing it limits the
        // event list to this test's intents.
        enqueued.clear()
        // Tokens are fetched once here, and the provider returns the same strings on every call.
        val developerToken = token("https://api.backend.example/api/v1/apple-music/developer-token", "GET", "developerToken")
        val userToken = token("https://www.apple.com/stub/music-user-token", "POST", "musicUserToken")
        controller = MediaPlayerControllerFactory.createLocalController(context, object : TokenProvider {
            override fun getDeveloperToken() = developerToken
            override fun getUserToken() = userToken
            override fun getAppleMusicStoreFrontId() = "us"
        })
        // Registered before any command, so the callbacks that prepare triggers are all logged.
        controller.addListener(listener)
    }

    @After
    fun tearDown() {
        controller.release()
        // The release runs on the controller's thread and ends the library's playback session, which is one for the
        // process: the next test's controller starts only once it is done.
        (controller as PlaybackControllerImpl).playbackThread.join(10_000)
    }

    @Test
    fun playsAQueueAndSkipsBothWays() {
        // prepare returns before the queue is loaded, so the first item-changed callback is what
        // marks the queue as ready.
        controller.prepare(CatalogPlaybackQueueItemProvider.Builder().containers(2, "pl.td-focus").build())
        await("a loaded queue") { last("item") == "item Quiet Rooms" }
        controller.play()
        // A position above 500 ms shows playback time is advancing, not only that state 1 was
        // reported.
        await("playing") { controller.playbackState == 1 && controller.currentPosition > 500 }
        assertEquals("Quiet Rooms", controller.currentItem!!.item.title)
        assertTrue(heard.toString(), heard.containsAll(listOf("state 1", "item Quiet Rooms")))

        controller.skipToNextItem()
        await("on the next item") { last("item") == "item Small Hours" }
        assertEquals("Small Hours", controller.currentItem!!.item.title)
        controller.skipToPreviousItem()
        await("back on the first item") { last("item") == "item Quiet Rooms" }
        assertEquals("Quiet Rooms", controller.currentItem!!.item.title)
        // Exactly three item events in this order: each skip produced one callback and none was
        // repeated.
        assertEquals(listOf("item Quiet Rooms", "item Small Hours", "item Quiet Rooms"), heard.filter { it.startsWith("item") })
    }

    @Test
    fun repeatAndShuffleModesReachTheListener() {
        controller.prepare(CatalogPlaybackQueueItemProvider.Builder().containers(2, "pl.td-focus").build())
        // Also waiting for canSetRepeatMode, so setRepeatMode is called only once the controller
        // reports it can take it.
        await("a loaded queue") { controller.canSetRepeatMode() && controller.currentItem != null }
        val ordered = titles()

        controller.setRepeatMode(2)
        await("repeat all") { "repeat 2" in heard && controller.repeatMode == 2 }
        controller.setShuffleMode(1)
        await("shuffle") { "shuffle 1" in heard && controller.shuffleMode == 1 }
        // At least one mode callback carried repeat 2 with shuffle null.
        assertTrue(heard.toString(), "modes 2 null" in heard)
        val shuffled = titles()
        // Shuffle reorders the queue but keeps the same titles, and titles() still starts with the
        // playing item.
        assertEquals(ordered.sorted(), shuffled.sorted())
        assertEquals("Quiet Rooms", controller.currentItem!!.item.title)
    }

    @Test
    fun upNextGoesAfterTheCurrentItemAndIsRemovedById() {
        controller.prepare(CatalogPlaybackQueueItemProvider.Builder().containers(1, "2001").build())
        // Container 2001 yields three songs: the current one plus two in queueItems.
        await("a loaded queue") { titles().size == 3 }
        // The 3 is the insertion type, which the items-added callback echoes as "added 3".
        controller.addQueueItems(CatalogPlaybackQueueItemProvider.Builder().items(1, "1013").build(), 3)
        await("the added item") { titles().size == 4 && "added 3" in heard }
        assertEquals(listOf("Neon Tide", "Velvet Weather", "Afterglow Circuit", "Slow Satellite"), titles())

        // queueItems excludes the current item, so index 0 is Velvet Weather, the next one up.
        controller.removeQueueItemWithId(controller.queueItems[0].playbackQueueId)
        await("the item removed") { titles().size == 3 }
        assertEquals(listOf("Neon Tide", "Afterglow Circuit", "Slow Satellite"), titles())
    }

    @Test
    fun aPlayedItemLeavesItsPlayActivityEventAndStopEndsPlayback() {
        // Played once the queue is in: a start asked for while the player still loads may be told before the item is.
        controller.prepare(CatalogPlaybackQueueItemProvider.Builder().containers(1, "2001").build())
        await("a loaded queue") { titles().size == 3 }
        controller.play()
        // Reaching the second song with a positive position, without any skip, means the first
        // song ran to its end.
        await("the second item") { controller.currentItem?.item?.title == "Afterglow Circuit" && controller.currentPosition > 0 }
        controller.stop()
        await("stopped") { last("state") == "state 0" }
        assertEquals(0, controller.playbackState)

        // Starts (1/0) and ends: the first item played to its end (0/7), the second stopped (0/3).
        val events = enqueued.map { it.getParcelableExtra<PlayActivityEvent>(ReportingService.EXTRA_PLAY_ACTIVITY_EVENT)!!.let { e -> "${e.eventType}/${e.eventEndReasonType}" } }
        // Dropping every "1/0" leaves only the end events, in the order they were enqueued.
        assertEquals(events.toString(), listOf("0/7", "0/3"), events.filter { it != "1/0" })

        // Starts are sent at once; the first item's end waits in the database.
        val service = Robolectric.buildService(ReportingServiceApi26::class.java).create().get()
        // Replays the intents up to and including the first end event. For ["1/0", "0/7", "1/0",
        // "0/3"], indexOf gives 1, so the first two intents are handled.
        enqueued.take(events.indexOf("0/7") + 1).forEach { service.onHandleWork(it) }
        // A new PafEventsDatabase on a new player context reads back what onHandleWork stored.
        val stored = PafEventsDatabase(MediaPlayerContextFactory.createPlayerContext(context)).readEvents().map { (it as PafEventEntry).metadata }
        // Exactly one stored row: subscription store id 1001 with end reason 7.
        assertEquals(listOf(1001L to 7), stored.map { it.subscriptionStoreId to it.eventEndReasonType })
    }

    /** The current item, then the ones after it. */
    private fun titles() = listOfNotNull(controller.currentItem?.item?.title) + controller.queueItems.map { it.item.title }

    /**
     * The latest logged entry with that prefix, or null if none has arrived yet.
     */
    private fun last(kind: String) = heard.lastOrNull { it.startsWith(kind) }

    /**
     * Polls for up to 20 s. It fails first on any reported playback error, including its cause's
     * stack trace, and then on the deadline, with a message listing everything heard so far.
     */
    private fun await(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(error == null) { "playback error while waiting for $what: $error ${error?.cause?.stackTraceToString()}" }
            check(System.currentTimeMillis() < deadline) { "not $what: heard $heard" }
            // Moves the clock the player and the audio sink read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // Real time for work on other threads, which idleFor does not run.
            Thread.sleep(20)
        }
    }

    /**
     * Sends the request with the given method and returns the named string field of the JSON body;
     * getString throws if that field is absent.
     */
    private fun token(url: String, method: String, field: String): String {
        val connection = URL(url).openConnection() as HttpsURLConnection
        connection.requestMethod = method
        return JSONObject(connection.inputStream.bufferedReader().readText()).getString(field)
    }

    companion object {
        /**
         * Filled by WorkKeepingJobScheduler.enqueue and read by
         * aPlayedItemLeavesItsPlayActivityEventAndStopEndsPlayback.
         */
        val enqueued = mutableListOf<Intent>()

        @BeforeClass @JvmStatic fun start() = StubServer.start()
    }
}
