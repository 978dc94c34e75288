/*
 * Runs the podcast, pairing, account and favourites jobs through the application's own container
 * while StubServer answers their HTTP calls. Each test starts the server before it runs, and
 * StubServer.fail is called with no host after it. Within a test, StubServer.fail with a host is
 * what the assertions after it are checked against.
 */
package com.lanrovex.trackdrop

import androidx.test.core.app.ApplicationProvider
import com.lanrovex.trackdrop.account.AccountState
import com.lanrovex.trackdrop.core.model.AppleMusicSong
import com.lanrovex.trackdrop.stubserver.StubServer
import java.net.URL
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The network jobs through the app's own classes against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class NetworkJobsTest {
    /**
     * A getter, so each use reads the container from the Robolectric application rather than from
     * a copy the test holds.
     */
    private val container get() = ApplicationProvider.getApplicationContext<TrackDropApplication>().container

    @Before
    fun startServer() = StubServer.start()

    @After
    fun serveAgain() = StubServer.fail()

    @Test
    fun podcastSearchFallsBackToItunesAndEpisodesToTheFeed() = runBlocking {
        // After this call, search is still expected to find exactly one show titled Beat Lab, and
        // that show to have episodes.
        StubServer.fail("podcast-stats.example")
        val shows = container.podcastRepository.search("Beat Lab")
        assertEquals("Beat Lab", shows.single().title)
        assertTrue(container.podcastRepository.episodes(shows.single()).isNotEmpty())
    }

    @Test
    fun pairingSignsInRestoresAndFavouritesComeFromTheCacheWhenTheServerFails() = runBlocking {
        val account = container.accountRepository
        account.acceptTerms()
        val pairing = account.startTvPairing()
        // A plain GET on the pairing's complete link, as the user's phone would open it, before
        // the TV polls.
        URL(pairing.completeUri).readText()
        // Waits one poll interval first: intervalSeconds is in seconds, so 5 gives 5000 ms.
        delay(pairing.intervalSeconds * 1000L)
        assertTrue(account.pollTvPairing(pairing))
        account.restore()
        assertTrue(account.state.value is AccountState.SignedIn)

        container.favoritesRepository.addSong(AppleMusicSong("1001", "Blue Hour", "Harbor Lights"))
        val live = container.favoritesRepository.loadLibrary()
        // The first load must come from the server; the same call after the host fails must report
        // fromCache with the same song ids in the same order.
        assertFalse(live.fromCache)
        StubServer.fail("trackdrop-stats.example")
        val cached = container.favoritesRepository.loadLibrary()
        assertTrue(cached.fromCache)
        assertTrue("1001" in live.songs.map { it.id })
        assertEquals(live.songs.map { it.id }, cached.songs.map { it.id })
    }
}
