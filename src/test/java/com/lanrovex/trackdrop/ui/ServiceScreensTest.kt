package com.lanrovex.trackdrop.ui

import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.lanrovex.trackdrop.AppContainer
import com.lanrovex.trackdrop.DeviceMedia
import com.lanrovex.trackdrop.DevicePackages
import com.lanrovex.trackdrop.connectAppleMusic
import com.lanrovex.trackdrop.MainActivity
import com.lanrovex.trackdrop.TrackDropApplication
import com.lanrovex.trackdrop.account.AccountState
import com.lanrovex.trackdrop.core.model.AppleMusicSong
import com.lanrovex.trackdrop.playback.StreamState
import com.lanrovex.trackdrop.podcasts.PodcastEpisode
import com.lanrovex.trackdrop.stubserver.StubServer
import android.os.Looper
import java.net.HttpURLConnection
import java.time.Duration
import java.net.URL
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The service screens' main jobs and the rules they rest on, through the real container and the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class ServiceScreensTest {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var container: AppContainer
    private lateinit var activity: ActivityController<MainActivity>

    private fun show(content: @Composable (AppContainer) -> Unit) {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        container = (activity.get().application as TrackDropApplication).container
        activity.get().setContent { content(container) }
        // The clock is held: a progress bar animating while a request runs would keep Compose from settling.
        rule.mainClock.autoAdvance = false
        repeat(3) { rule.mainClock.advanceTimeByFrame() }
    }

    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun texts() = rule.onAllNodesWithText("", substring = true).fetchSemanticsNodes().flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.map { it.text }

    private fun waitFor(text: String) = settle { shown(text) }

    private fun click(text: String) {
        waitFor(text)
        rule.onAllNodesWithText(text)[0].performClick()
    }

    // With the clock held, time moves in small steps until the condition holds. State the app changes outside
    // Compose's test input (answers, clicks' results) is sent on each step: the app's own sender can be left
    // stalled by an earlier test, whose main looper Robolectric empties.
    private fun settle(condition: () -> Boolean) {
        repeat(300) { if (condition()) return; Snapshot.sendApplyNotifications(); rule.mainClock.advanceTimeBy(100); Thread.sleep(30) }
        assertTrue("shown: ${texts()}", condition())
    }

    private fun get(url: String, method: String = "GET", body: String? = null): Int = (URL(url).openConnection() as HttpURLConnection).run {
        requestMethod = method
        body?.let { doOutput = true; outputStream.use { out -> out.write(it.toByteArray()) } }
        responseCode
    }

    private fun shownUserCode(): String = rule.onAllNodesWithText("", substring = true).fetchSemanticsNodes()
        .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.map { it.text }.first { it.matches(Regex("[A-Z0-9_-]{8}")) }

    // The stand-in's device code for a user code, as another device holding the code would have it.
    private fun deviceCode(userCode: String): String {
        val pairings = Class.forName("com.lanrovex.trackdrop.stubserver.Services").getDeclaredField("pairings").apply { isAccessible = true }.get(null) as Map<*, *>
        return pairings.entries.first { e -> e.value!!.javaClass.getDeclaredField("userCode").apply { isAccessible = true }.get(e.value) == userCode }.key as String
    }

    // Signs in as the phone approving the TV code would.
    private fun signIn() = runBlocking {
        val pairing = container.accountRepository.startTvPairing()
        get(pairing.completeUri)
        Thread.sleep(5_000)
        assertTrue(container.accountRepository.pollTvPairing(pairing))
    }

    @Test
    fun profilePairingWaitsOutSlowDownEndsOnAUsedCodeThenSignsInAndOut() {
        show { AccountScreen(it, it.accountRepository.state.collectAsState().value) }
        container.accountRepository.acceptTerms()
        waitFor("Continue with Apple")
        rule.mainClock.autoAdvance = false
        click("Continue with Apple")
        settle { shown("Code expires in") }
        // Polls come faster than the stand-in allows: each gets 429, and the code stays up.
        repeat(20) { rule.mainClock.advanceTimeBy(1_000); Thread.sleep(50) }
        assertTrue(shown("Code expires in") && !shown("unavailable"))
        val code = shownUserCode()
        assertEquals(200, get("https://service.example/api/v1/auth/tv?code=$code"))
        Thread.sleep(5_000)
        // Another device takes the approved code first, so the TV's next poll gets 410.
        assertEquals(200, get("https://service.example/api/v1/auth/tv/poll", "POST", "{\"device_code\":\"${deviceCode(code)}\"}"))
        settle { shown("This code has already been used. Start again.") }

        click("Continue with Apple")
        settle { shown("Code expires in") }
        assertEquals(200, get("https://service.example/api/v1/auth/tv?code=${shownUserCode()}"))
        Thread.sleep(5_000)
        settle { shown("Sign out of TrackDrop") }
        assertTrue(container.accountRepository.state.value is AccountState.SignedIn)
        click("Sign out of TrackDrop")
        settle { shown("Continue with Apple") }
    }

    @Test
    fun messagesListConversationsAndOpenOne() {
        show { TvMessages(it, it.accountRepository.state.collectAsState().value) }
        waitFor("require a TrackDrop account")
        container.accountRepository.acceptTerms()
        signIn()
        click("Refresh")
        click("Mara Quill")
        waitFor("Adding it to Late Night Drive.")
    }

    @Test
    fun yourMusicShowsTrackDropLikedSongs() {
        container = ApplicationProvider.getApplicationContext<TrackDropApplication>().container
        container.accountRepository.acceptTerms()
        signIn()
        runBlocking { container.favoritesRepository.addSong(AppleMusicSong("1007", "Velvet Weather", "Nova Reyes")) }
        show { TvLibrary(it) }
        click("Liked Songs")
        waitFor("Velvet Weather")
    }

    @Test
    fun appUpdatesDownloadsVerifiesAndHandsTheReleaseToTheInstaller() {
        DevicePackages.install(ApplicationProvider.getApplicationContext())
        show { TvAppUpdates(it) }
        waitFor("TrackDrop 0.3.5-tv is available.")
        click("Automatic checks: On")
        waitFor("Automatic checks: Off")
        click("Download update")
        waitFor("Update verified.")
        shadowOf(activity.get().packageManager).setCanRequestPackageInstalls(true)
        click("Install update")
        waitFor("Confirm Update in Android")
        assertEquals("application/vnd.android.package-archive", shadowOf(activity.get()).nextStartedActivity.type)
    }

    @Test
    fun searchShowsResultsOpensAnAlbumAndExplainsPlayback() {
        show { SearchScreen(it, false) }
        rule.onNode(hasSetTextAction()).performTextReplacement("Lumen Drift")
        rule.onNodeWithContentDescription("Search").performClick()
        click("Night Signals")
        waitFor("Slow Satellite")
        click("Slow Satellite")
        waitFor("Connect Apple Music to enable subscription playback.")
    }

    @Test
    fun radioFindsAndStartsAStation() {
        show { TvRadioGallery(it) }
        rule.onNode(hasSetTextAction()).performTextReplacement("Indie")
        click("Find stations")
        // The search's one station takes the place of the first list (all four stations), late answer or not.
        settle { shown("Indie Pop Radio") && !shown("Neon Tide Station") }
        click("Indie Pop Radio")
        waitFor("Connect Apple Music to enable subscription playback.")
        assertFalse(shown("Neon Tide Station"))
    }

    // Robolectric's clock moves: the stream plays on, and the player's tick reports where it is.
    private fun elapse(seconds: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        Snapshot.sendApplyNotifications()
    }

    // The tick comes once a second, so the position shown is up to a second behind or ahead of the asked one.
    private fun assertPlaysAt(state: StreamState, positionMs: Int, durationMs: Int) {
        assertTrue("$state", state.playing && state.error == null && state.durationMs == durationMs)
        assertTrue("$state", state.positionMs in positionMs - 1_000..positionMs + 1_000)
    }

    @Test
    fun podcastsOpenOnShowsForTheirQueryAndAnEpisodePlays() {
        DeviceMedia.install()
        show { TvPodcasts(it) }
        // The opening query, "indie music", finds the music shows.
        click("Signal & Noise · TrackDrop Studios")
        click("Why Synths Came Back")
        val player = container.podcastPlayer
        settle { player.state.value.playing }
        elapse(5)
        assertPlaysAt(player.state.value, 5_000, 367_000)
        assertTrue(container.podcastActive)
    }

    @Test
    fun aMixPlaysSkipsResumesWhereItWasPausedAndStartsOverOnceItEnded() {
        DeviceMedia.install()
        show { TvSoundCloud(it) }
        val player = container.soundCloudPlayer
        click("Sunset Mix Vol. 3 · DJ Coralline")
        settle { player.state.value.playing }
        elapse(10)
        player.skip(30_000)
        elapse(1)
        assertPlaysAt(player.state.value, 41_000, 185_000)
        player.skip(-15_000)
        player.pause()
        // Chosen again, the mix comes back where it was paused.
        click("Sunset Mix Vol. 3 · DJ Coralline")
        settle { player.state.value.playing }
        elapse(1)
        assertPlaysAt(player.state.value, 27_000, 185_000)
        // Played to its end, it forgets the position and starts from the beginning next time.
        player.seek(184_000)
        elapse(3)
        assertFalse(player.state.value.playing)
        click("Sunset Mix Vol. 3 · DJ Coralline")
        settle { player.state.value.playing }
        elapse(1)
        assertPlaysAt(player.state.value, 1_000, 185_000)
        assertTrue(container.soundCloudActive)
    }

    @Test
    fun socialFeedLoadsMoreByCursorUntilTheLastPage() = runBlocking {
        show { }
        val loading = mutableStateOf(false)
        val status = mutableStateOf<String?>(null)
        val cursor = mutableStateOf<String?>(null)
        val rows = mutableStateOf<List<JSONObject>>(emptyList())
        loadSocialFeed(container, loading, status, cursor, rows)
        val pages = mutableListOf(rows.value.size)
        while (cursor.value != null) {
            loadSocialFeed(container, loading, status, cursor, rows, append = true)
            pages += rows.value.size
        }
        // Each page adds new items after the shown ones until the cursor runs out.
        assertEquals(listOf(20, 24), pages)
        assertEquals(rows.value.size, rows.value.map { it.optString("id") }.toSet().size)
        assertFalse(loading.value)
    }

    @Test
    fun agentHoldsOtherPlayersAndOffersTheSongForAfterItCloses() {
        show { TvAgent(it) {} }
        rule.waitForIdle()
        assertTrue(container.agentActive)
        container.podcastPlayer.play(PodcastEpisode("5001-2", "Why Synths Came Back", "Signal & Noise", "https://media.backend.example/audio/episodes-5001-2.wav", null))
        assertEquals("Close Ask TrackDrop before starting an episode.", container.podcastPlayer.state.value.error)
        rule.onNode(hasSetTextAction()).performTextReplacement("play Neon Tide")
        rule.mainClock.autoAdvance = false
        for (step in listOf("Ask", "Find music · Neon Tide", "Play after closing · Neon Tide · Lumen Drift")) {
            settle { shown(step) }
            rule.onAllNodesWithText(step)[0].performClick()
        }
        // Without a connected Apple Music engine nothing can wait for the close.
        settle { shown("Connect Apple Music before starting subscription tracks.") }
        activity.pause().stop().destroy()
        assertFalse(container.agentActive)
    }

    @Test
    fun yourMusicPagesTheAppleMusicLibrary() {
        show { TvLibrary(it) }
        connectAppleMusic(container)
        click("Songs")
        waitFor("10 loaded · more available")
        click("Load more library items")
        waitFor("13 loaded · Apple Music library")
        // Two of the five groups show at once: Next reaches the last group once the row ends, and Previous leaves it.
        listOf("2 / 5", "3 / 5", "5 / 5").forEach { click("Next group ›"); waitFor(it) }
        click("‹ Previous group")
        waitFor("3 / 5")
        container.playbackEngine.release()
    }

    companion object {
        @BeforeClass @JvmStatic fun start() = StubServer.start()
    }
}
