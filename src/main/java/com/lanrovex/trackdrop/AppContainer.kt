/*
 * Builds the app's shared services and decides which of three audio sources plays: the Apple Music
 * engine, the podcast player or the SoundCloud player. An agent mode can also silence them all for
 * a while. A coroutine copies the engine's state into playbackState, and the engine can be swapped
 * at runtime. The flags podcastActive, soundCloudActive, agentActive, agentSong and
 * resumeAfterAgent are read and written by the transport methods. Those methods check them in a
 * fixed order: a pending agent song, then SoundCloud, podcasts, agent mode, and finally the
 * engine.
 */
package com.lanrovex.trackdrop

import android.app.Application
import com.lanrovex.trackdrop.account.AccountRepository
import com.lanrovex.trackdrop.applemusic.AppleMusicAuthorizationFactory
import com.lanrovex.trackdrop.applemusic.AppleMusicRepository
import com.lanrovex.trackdrop.core.model.AppleMusicSong
import com.lanrovex.trackdrop.core.model.PlaybackState
import com.lanrovex.trackdrop.core.network.JsonHttpClient
import com.lanrovex.trackdrop.core.storage.AppPreferences
import com.lanrovex.trackdrop.core.storage.SecureTokenStore
import com.lanrovex.trackdrop.core.storage.TrackDropDatabase
import com.lanrovex.trackdrop.favorites.FavoritesRepository
import com.lanrovex.trackdrop.playback.AppleMusicPlaybackEngine
import com.lanrovex.trackdrop.playback.AppleMusicPlaybackFactory
import com.lanrovex.trackdrop.playback.VisualizerSession
import com.lanrovex.trackdrop.podcasts.PodcastPlayer
import com.lanrovex.trackdrop.podcasts.PodcastRepository
import com.lanrovex.trackdrop.soundcloud.SoundCloudPlayer
import com.lanrovex.trackdrop.soundcloud.SoundCloudRepository
import com.lanrovex.trackdrop.updates.AppUpdates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AppContainer(
    private val application: Application,
) {
    val visualizerSession = VisualizerSession(application)
    val appUpdates = AppUpdates(application)

    /**
     * One HTTP client, one secure store and one cache DAO source are shared by the repositories
     * below.
     */
    private val http = JsonHttpClient()
    private val secureStore = SecureTokenStore(application)
    private val database = TrackDropDatabase.create(application)

    val accountRepository = AccountRepository(
        http = http,
        secureStore = secureStore,
        preferences = AppPreferences(application),
    )
    val appleMusicRepository = AppleMusicRepository(
        http = http,
        secureStore = secureStore,
        authorizationClient = AppleMusicAuthorizationFactory.create(application),
        cache = database.cacheDao(),
    )
    val favoritesRepository = FavoritesRepository(
        http = http,
        account = accountRepository,
        cache = database.cacheDao(),
        appleMusic = appleMusicRepository,
    )

    /**
     * Only refreshPlaybackEngine replaces this, so callers should re-read it instead of keeping a
     * reference.
     */
    var playbackEngine: AppleMusicPlaybackEngine =
        AppleMusicPlaybackFactory.create(application, appleMusicRepository)
        private set

    /**
     * SupervisorJob keeps one failing collector from cancelling the scope, and Main.immediate runs
     * it at once when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Seeded with the engine's current value so playbackState has a state before the collector
     * first emits.
     */
    private val mutablePlayback = MutableStateFlow(playbackEngine.state.value)
    val playbackState: StateFlow<PlaybackState> = mutablePlayback.asStateFlow()
    private var playbackObserver: Job? = null

    /**
     * Runs in declaration order, after playbackEngine and mutablePlayback exist and before the
     * fields below get their initializers.
     */
    init {
        observePlaybackEngine()
    }

    var agentActive = false
        private set
    private var agentSong: AppleMusicSong? = null
    private var resumeAfterAgent = false

    val soundCloudRepository = SoundCloudRepository()
    val podcastRepository = PodcastRepository()
    var podcastActive = false
        private set
    var soundCloudActive = false
        private set
    /**
     * Starting podcasts marks them active and pauses SoundCloud (clearing its flag) and Apple
     * Music.
     */
    val podcastPlayer = PodcastPlayer(application) {
        podcastActive = true
        pauseSoundCloud()
        playbackEngine.pause()
    }
    /**
     * Starting SoundCloud pauses podcasts and Apple Music and clears the podcast flag.
     */
    val soundCloudPlayer = SoundCloudPlayer(application) {
        soundCloudActive = true
        podcastPlayer.pause()
        podcastActive = false
        playbackEngine.pause()
    }

    private fun pauseSoundCloud() {
        soundCloudPlayer.pause()
        soundCloudActive = false
    }

    private fun observePlaybackEngine() {
        // Cancelling first leaves a single collector, so an old engine cannot overwrite
        // playbackState.
        playbackObserver?.cancel()
        playbackObserver = scope.launch {
            playbackEngine.state.collect { playback ->
                mutablePlayback.value = playback
                // While the agent is active, any switch of the engine to playing is paused again.
                if (agentActive && playback.isPlaying) playbackEngine.pause()
            }
        }
    }

    /**
     * The engine itself is not started here; only the other two sources are stopped and unflagged.
     */
    fun selectAppleMusic() {
        pauseSoundCloud()
        podcastPlayer.pause()
        podcastActive = false
    }

    /** While the agent is active, defers [song] until [endAgent] plays it; returns false otherwise. */
    fun playAfterAgent(song: AppleMusicSong): Boolean {
        if (!agentActive || !playbackEngine.state.value.configured) return false
        agentSong = song
        // Clearing this makes endAgent play the deferred song instead of resuming; a second call
        // replaces the first song.
        resumeAfterAgent = false
        podcastPlayer.pause()
        soundCloudPlayer.pause()
        return true
    }

    /**
     * Holds the podcast and SoundCloud players and pauses Apple Music while the agent is active,
     * remembering whether playback should resume in [endAgent].
     */
    fun beginAgent() {
        // Calls do not nest: a second beginAgent is ignored, and a single endAgent ends the mode.
        if (agentActive) return
        agentActive = true
        podcastPlayer.beginHold()
        soundCloudPlayer.beginHold()
        // Buffering counts as playing, so a track still loading when the agent starts is resumed
        // afterwards.
        resumeAfterAgent = playbackEngine.state.value.isPlaying ||
            playbackEngine.state.value.isBuffering
        playbackEngine.pause()
    }

    fun endAgent() {
        if (!agentActive) return
        val playAfter = agentSong
        agentSong = null
        if (playAfter != null) {
            podcastPlayer.pause()
            soundCloudPlayer.pause()
        }
        // Cleared before playNow so the collector's check does not pause the deferred song.
        agentActive = false
        podcastPlayer.endHold()
        soundCloudPlayer.endHold()
        if (playAfter != null) {
            selectAppleMusic()
            playbackEngine.playNow(playAfter)
        } else if (resumeAfterAgent && !playbackEngine.state.value.isPlaying) {
            playbackEngine.resume()
        }
        resumeAfterAgent = false
    }

    fun togglePlayback() {
        // With a song pending, toggle acts as pause, which drops the song.
        if (agentActive && agentSong != null) {
            pausePlayback()
            return
        }
        when {
            soundCloudActive -> soundCloudPlayer.toggle()
            podcastActive -> podcastPlayer.toggle()
            // For example, resumeAfterAgent is true if playing at beginAgent, becomes false after
            // one toggle, and endAgent then leaves playback paused.
            agentActive -> {
                resumeAfterAgent = !resumeAfterAgent
            }
            else -> playbackEngine.togglePlayPause()
        }
    }

    fun pausePlayback() {
        agentSong = null
        if (soundCloudActive) soundCloudPlayer.pause()
        if (podcastActive) podcastPlayer.pause()
        if (agentActive) resumeAfterAgent = false
        playbackEngine.pause()
    }

    fun playPlayback() {
        // Play is ignored while a deferred song waits for endAgent.
        if (agentActive && agentSong != null) return
        when {
            soundCloudActive -> soundCloudPlayer.resume()
            podcastActive -> podcastPlayer.resume()
            agentActive -> resumeAfterAgent = true
            else -> playbackEngine.resume()
        }
    }

    /**
     * All three sources are stopped, but the active-source flags and agentActive are left as they
     * are.
     */
    fun stopPlayback() {
        agentSong = null
        resumeAfterAgent = false
        podcastPlayer.stop()
        soundCloudPlayer.stop()
        playbackEngine.stop()
    }

    /** The visualizer's window lost focus: its audio capture stops until the visualizer starts it again. */
    fun hideVisualizerTemporarily() = visualizerSession.stop()

    fun refreshPlaybackEngine() {
        // The old collector is cancelled before release, so the released engine's state never
        // reaches playbackState; the new engine's state is then seeded and observed.
        playbackObserver?.cancel()
        playbackEngine.release()
        playbackEngine = AppleMusicPlaybackFactory.create(application, appleMusicRepository)
        mutablePlayback.value = playbackEngine.state.value
        observePlaybackEngine()
    }
}
