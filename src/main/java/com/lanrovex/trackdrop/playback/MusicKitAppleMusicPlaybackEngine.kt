/*
 * Puts the Apple MusicKit local media player behind the AppleMusicPlaybackEngine interface and
 * publishes its state as a StateFlow of PlaybackState. Each play request builds a queue item
 * provider (library, catalog or station), marks the state as buffering, clears the message,
 * applies the audio preferences and then prepares the controller. Controller listener callbacks
 * and a one-second main-looper ticker both call sync, which rebuilds the current song, queue,
 * position, shuffle, repeat and delivered audio variant from the controller. Public actions run
 * through perform, which turns any thrown exception into a stopped state with a message. release
 * stops the ticker and frees the controller.
 */
package com.lanrovex.trackdrop.playback

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import com.apple.android.music.playback.controller.MediaPlayerController
import com.apple.android.music.playback.controller.MediaPlayerControllerFactory
import com.apple.android.music.playback.model.MediaPlayerException
import com.apple.android.music.playback.model.PlayerQueueItem
import com.apple.android.music.playback.preferences.MediaPlaybackPreferences
import com.apple.android.music.playback.queue.CatalogPlaybackQueueItemProvider
import com.apple.android.music.playback.queue.LibraryPlaybackQueueItemProvider
import com.apple.android.music.playback.queue.PlaybackModeContainer
import com.apple.android.music.playback.queue.PlaybackQueueItemProvider
import com.apple.android.music.playback.queue.PlaybackQueueItemsAdded
import com.apple.android.music.playback.queue.StationPlaybackQueueItemProvider
import com.apple.android.sdk.authentication.TokenProvider
import com.lanrovex.trackdrop.applemusic.AppleMusicRepository
import com.lanrovex.trackdrop.core.model.AppleMusicCollection
import com.lanrovex.trackdrop.core.model.AppleMusicCollectionKind
import com.lanrovex.trackdrop.core.model.AppleMusicSong
import com.lanrovex.trackdrop.core.model.MusicAtmosPreference
import com.lanrovex.trackdrop.core.model.MusicAudioQuality
import com.lanrovex.trackdrop.core.model.PlaybackState
import com.lanrovex.trackdrop.core.model.RepeatMode

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Building an instance registers the listener, restores the controller's saved state and starts
 * the ticker, so main-thread work keeps running until release is called.
 */
class MusicKitAppleMusicPlaybackEngine(
    context: Context,
    repository: AppleMusicRepository,
) : AppleMusicPlaybackEngine {
    private val applicationContext = context.applicationContext
    private val preferences = MediaPlaybackPreferences.with(applicationContext)
    private val audioPreferences = MusicKitAudioPreferences(applicationContext, preferences)
    /**
     * Holds the SystemClock.elapsedRealtime value of the last progress log line, and sync uses it
     * to log at most once every five seconds.
     */
    private var lastProgressLog = 0L
    private val progressHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself 1000 ms after each sync, so position and duration refresh about once a second
     * even when no listener callback fires; only removeCallbacks in release ends the loop.
     */
    private val progressTicker = object : Runnable {
        override fun run() {
            sync()
            progressHandler.postDelayed(this, 1_000L)
        }
    }

    /**
     * Only configured is set here, and every other field keeps the PlaybackState default until the
     * first sync.
     */
    private val mutable = MutableStateFlow(
        PlaybackState(
            configured = true,
        ),
    )
    override val state: StateFlow<PlaybackState> = mutable.asStateFlow()

    /**
     * The SDK asks this TokenProvider for tokens and the storefront, and the controller's
     * callbacks are delivered on the main looper.
     */
    private val controller = MediaPlayerControllerFactory.createLocalController(
        applicationContext,
        Handler(Looper.getMainLooper()),
        object : TokenProvider {
            // Throws IllegalStateException with the reconnect text when the repository has no
            // ready developer token.
            override fun getDeveloperToken(): String =
                checkNotNull(repository.readyDeveloperToken) {
                    "Developer token needs refresh. Reconnect Apple Music."
                }

            // A missing user token or storefront becomes an empty string rather than an exception.
            override fun getUserToken(): String = repository.musicUserToken.orEmpty()

            override fun getAppleMusicStoreFrontId(): String =
                repository.encodedStorefront.orEmpty()
        },
    )
    /**
     * Every callback except onPlaybackError only calls sync, so any controller event re-reads the
     * whole state.
     */
    private val listener = object : MediaPlayerController.Listener {
        override fun onPlayerStateRestored(controller: MediaPlayerController) = sync()
        override fun onPlaybackStateChanged(controller: MediaPlayerController, oldState: Int, newState: Int) = sync()
        override fun onPlaybackStateUpdated(controller: MediaPlayerController) = sync()
        override fun onBufferingStateChanged(controller: MediaPlayerController, buffering: Boolean) = sync()
        override fun onCurrentItemChanged(controller: MediaPlayerController, previous: PlayerQueueItem?, current: PlayerQueueItem?) = sync()
        override fun onItemEnded(controller: MediaPlayerController, item: PlayerQueueItem?, position: Long) = sync()
        override fun onMetadataUpdated(controller: MediaPlayerController, item: PlayerQueueItem?) = sync()
        override fun onPlaybackQueueChanged(controller: MediaPlayerController, items: MutableList<PlayerQueueItem>?) = sync()
        override fun onPlaybackQueueItemsAdded(controller: MediaPlayerController, index: PlaybackQueueItemsAdded?) = sync()
        override fun onPlaybackError(controller: MediaPlayerController, error: MediaPlayerException?) {
            // runCatching means a failed connectivity lookup yields null, and the log then prints
            // null for the network fields instead of failing inside the error handler.
            val network = runCatching {
                val manager = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                manager.getNetworkCapabilities(manager.activeNetwork)
            }.getOrNull()
            val type = error?.type
            // Case-insensitive match on one specific SDK message text, so other network errors log
            // false here.
            val networkPolicy = (error?.message.orEmpty()).contains("Network is unreachable with current settings", ignoreCase = true)
            val validated = network?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            val wifi = network?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            val ethernet = network?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            val cellular = network?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
            val losslessEnabled = preferences.isLosslessEnabled
            // Compared against the string AUTOMATIC, so any other Atmos state logs false.
            val atmosAutomatic = preferences.dolbyAtmosState == "AUTOMATIC"
            val bitStreamSwitching = preferences.isBitStreamSwitchingEnabled
            // The log line only gathers diagnostics, and the state update below is what reaches
            // the UI.
            Log.w(
                "TrackDropPlayback",
                "errorType=$type networkPolicy=$networkPolicy validated=$validated " +
                    "wifi=$wifi ethernet=$ethernet cellular=$cellular " +
                    "lossless=$losslessEnabled atmosAutomatic=$atmosAutomatic " +
                    "bitstreamSwitching=$bitStreamSwitching",
            )
            // sync never writes message, so this message survives later ticks. It stays until
            // a play call clears it, while isPlaying and isBuffering are refreshed from the
            // controller within a second.
            mutable.value = mutable.value.copy(
                isPlaying = false,
                isBuffering = false,
                message = "Apple Music playback error ${error?.type}: " +
                    (error?.message ?: "Check subscription and reconnect Apple Music."),
            )
        }
        override fun onPlaybackModeChanged(controller: MediaPlayerController, mode: PlaybackModeContainer?) = sync()
        override fun onPlaybackRepeatModeChanged(controller: MediaPlayerController, mode: Int) = sync()
        override fun onPlaybackShuffleModeChanged(controller: MediaPlayerController, mode: Int) = sync()
    }

    /**
     * The properties above are already built when this runs; the listener is added before
     * restoreState so the restore callback's sync reaches the flow, and the ticker starts last.
     */
    init {
        controller.addListener(listener)
        controller.restoreState(false, false)
        progressHandler.post(progressTicker)
    }

    override fun playNow(song: AppleMusicSong) {
        perform {
            // Setting buffering before prepare gives immediate feedback, and clearing message
            // removes an error left by an earlier failure.
            mutable.value = mutable.value.copy(isBuffering = true, message = null)
            // Preferences are written before prepare, so the new queue is loaded with the current
            // quality and Atmos choices.
            audioPreferences.apply()
            controller.prepare(provider(song), true)
        }
    }

    override fun playSongs(songs: List<AppleMusicSong>, startIndex: Int, shuffle: Boolean) {
        perform {
            // The require failures throw IllegalArgumentException, and perform turns the message
            // into PlaybackState.message.
            require(songs.isNotEmpty()) { "This collection has no playable songs." }
            // One provider can hold only library or only catalog IDs, so a list mixing both kinds
            // is rejected.
            require(songs.all { it.isLibrary == songs.first().isLibrary }) {
                "Play this mixed collection from its Apple Music playlist."
            }
            val ids = songs.map { it.id }.toTypedArray()
            // Clamps into range, so with 5 songs a startIndex of 7 becomes 4 and -1 becomes 0; the
            // non-empty check above keeps the range from being empty, which would make coerceIn
            // throw.
            val index = startIndex.coerceIn(songs.indices)
            // The first song decides the provider type, which is sound only because the check
            // above forces every song to share its isLibrary value.
            val provider = if (songs.first().isLibrary) {
                LibraryPlaybackQueueItemProvider.Builder()
                    .items(1, *ids)
                    .startItemIndex(index)
                    .shuffleMode(if (shuffle) 1 else 0)
                    .featureName("trackdrop_saved_music")
                    .build()
            } else {
                CatalogPlaybackQueueItemProvider.Builder()
                    .items(1, *ids)
                    .startItemIndex(index)
                    .shuffleMode(if (shuffle) 1 else 0)
                    .featureName("trackdrop_saved_music")
                    .build()
            }
            mutable.value = mutable.value.copy(isBuffering = true, message = null)
            audioPreferences.apply()
            controller.prepare(provider, true)
        }
    }

    override fun playCollection(collection: AppleMusicCollection, shuffle: Boolean) {
        perform {
            require(
                collection.kind == AppleMusicCollectionKind.ALBUM ||
                    collection.kind == AppleMusicCollectionKind.PLAYLIST,
            ) { "Choose an album or playlist." }
            // Container type: 1 for albums, 2 for playlists.
            val containerType = if (collection.kind == AppleMusicCollectionKind.ALBUM) {
                1
            } else {
                2
            }
            // Collections always start at item 0, so with shuffle on the controller alone picks
            // what plays first.
            val provider = if (collection.isLibrary) {
                LibraryPlaybackQueueItemProvider.Builder()
                    .containers(containerType, collection.id)
                    .startItemIndex(0)
                    .shuffleMode(if (shuffle) 1 else 0)
                    .featureName("trackdrop_collection")
                    .build()
            } else {
                CatalogPlaybackQueueItemProvider.Builder()
                    .containers(containerType, collection.id)
                    .startItemIndex(0)
                    .shuffleMode(if (shuffle) 1 else 0)
                    .featureName("trackdrop_collection")
                    .build()
            }
            mutable.value = mutable.value.copy(isBuffering = true, message = null)
            audioPreferences.apply()
            controller.prepare(provider, true)
        }
    }

    override fun playStation(station: AppleMusicCollection) {
        perform {
            // Station playback gets a station provider and a live-radio flag and sets no start
            // index or shuffle on the builder.
            val builder = StationPlaybackQueueItemProvider.Builder()
            builder.containers(3, station.id)
            builder.isLiveRadio(station.isLive)
            builder.title(station.title)
            builder.playActivityFeatureName("trackdrop_tv_radio")
            // The station loader returns no tracks while the queue is shuffled, so a station starts unshuffled.
            controller.setShuffleMode(0)
            mutable.value = mutable.value.copy(isBuffering = true, message = null)
            audioPreferences.apply()
            controller.prepare(builder.build(), true)
        }
    }

    override fun addUpNext(song: AppleMusicSong) {
        perform {
            // Appends to the existing queue without changing buffering, message or preferences,
            // and the items-added callback then syncs the new queue into state.
            controller.addQueueItems(provider(song), 3)
        }
    }

    override fun pause() = perform { controller.pause() }

    /**
     * Calls sync directly so the stopped state shows at once instead of on the next tick.
     */
    override fun stop() = perform {
        controller.stop()
        sync()
    }

    /**
     * Only stores the choice and refreshes the requested fields; nothing is re-prepared here.
     */
    override fun setAudioQuality(quality: MusicAudioQuality) = perform {
        audioPreferences.setStereoQuality(quality)
        sync()
    }

    override fun setAtmosPreference(preference: MusicAtmosPreference) = perform {
        audioPreferences.setAtmos(preference)
        sync()
    }

    override fun resume() = perform { controller.play() }

    // Playback state 1 means playing.
    override fun togglePlayPause() = perform {
            if (controller.playbackState == 1) controller.pause() else controller.play()
    }
    /**
     * The can-skip checks make previous or next at the ends of the queue a no-op instead of an
     * error.
     */
    override fun previous() = perform { if (controller.canSkipToPreviousItem()) controller.skipToPreviousItem() }
    override fun next() = perform { if (controller.canSkipToNextItem()) controller.skipToNextItem() }
    /**
     * Stops playback first, then removes items one by one by playbackQueueId; a null queue list
     * removes nothing.
     */
    override fun clearQueue() = perform {
        controller.stop()
        controller.queueItems.orEmpty().forEach { controller.removeQueueItemWithId(it.playbackQueueId) }
        sync()
    }

    override fun toggleShuffle() = perform {
        if (controller.canSetShuffleMode()) {
            // Reads the shuffle flag from the last synced state rather than from the controller,
            // then requests the opposite.
            val next = if (state.value.shuffle) 0 else 1
            controller.setShuffleMode(next)
        }
    }

    // Repeat modes: 0 off, 1 one, 2 all.
    override fun cycleRepeat() = perform {
        if (controller.canSetRepeatMode()) {
            // Cycles OFF to ALL to ONE and back to OFF.
            val next = when (state.value.repeat) {
                RepeatMode.OFF -> 2
                RepeatMode.ALL -> 1
                RepeatMode.ONE -> 0
            }
            controller.setRepeatMode(next)
        }
    }

    /**
     * Removing the ticker callbacks comes first so no sync runs against a released controller.
     */
    override fun release() {
        progressHandler.removeCallbacks(progressTicker)
        controller.removeListener(listener)
        controller.release()
    }

    /**
     * runCatching catches every exception from the block, including the require checks, so callers
     * never see a throw; on failure the state is set to not playing, not buffering, with the
     * exception message.
     */
    private fun perform(block: () -> Unit) {
        runCatching(block).onFailure {
            mutable.value = mutable.value.copy(
                isPlaying = false,
                isBuffering = false,
                message = "Apple Music: ${it.message}",
            )
        }
    }

    /**
     * A single-song provider with no start index or shuffle, used by playNow and addUpNext.
     */
    private fun provider(song: AppleMusicSong): PlaybackQueueItemProvider = if (song.isLibrary) {
        LibraryPlaybackQueueItemProvider.Builder()
            .items(1, song.id)
            .build()
    } else {
        CatalogPlaybackQueueItemProvider.Builder()
            .items(1, song.id)
            .build()
    }

    /**
     * Rebuilds the state entirely from the controller and audio preferences, and leaves message
     * untouched.
     */
    private fun sync() {
        val current = controller.currentItem?.song()
        val queue = controller.queueItems.orEmpty().map { it.song() }
        val playing = controller.playbackState == 1
        val buffering = controller.isBuffering
        // Negative position or duration values are clamped to 0.
        val positionMs = controller.currentPosition.coerceAtLeast(0L)
        val durationMs = controller.duration.coerceAtLeast(0L)
        val stereoQuality = audioPreferences.stereoQuality.label
        val atmos = audioPreferences.atmos.label
        val lastRequest = audioPreferences.lastRequest
        // The delivered quality is null while there is no item, while buffering, or while the
        // playback state is 0, so the label appears only once audio is settled.
        val audioVariant = if (controller.currentItem == null || controller.isBuffering || controller.playbackState == 0) {
            null
        } else {
            // Unknown variant codes map to null rather than a label.
            when (controller.audioVariant) {
                0 -> "AAC stereo"
                1 -> "AAC stereo · High Quality"
                2 -> "ALAC · Lossless"
                3 -> "ALAC · Hi-Res Lossless"
                4 -> "Dolby Atmos"
                else -> null
            }
        }
        val shuffle = controller.shuffleMode == 1
        // Any repeat code other than 1 or 2 maps to OFF.
        val repeat = when (controller.repeatMode) {
            1 -> RepeatMode.ONE
            2 -> RepeatMode.ALL
            else -> RepeatMode.OFF
        }
        mutable.value = mutable.value.copy(
            current = current,
            queue = queue,
            isPlaying = playing,
            isBuffering = buffering,
            positionMs = positionMs,
            durationMs = durationMs,
            requestedAudioQuality = stereoQuality,
            requestedAtmos = atmos,
            requestedPlaybackFormat = lastRequest,
            deliveredAudioQuality = audioVariant,
            shuffle = shuffle,
            repeat = repeat,
        )
        val now = SystemClock.elapsedRealtime()
        // Logs only while a song is current and at least 5000 ms after the previous log; a tick at
        // 4999 ms is skipped.
        if (mutable.value.current != null && now - lastProgressLog >= 5_000L) {
            lastProgressLog = now
            Log.i(
                "TrackDropPlayback",
                "playing=${mutable.value.isPlaying} buffering=${mutable.value.isBuffering} " +
                    "positionMs=${mutable.value.positionMs} durationMs=${mutable.value.durationMs} " +
                    "variant=${controller.audioVariant}",
            )
        }
    }

    /**
     * The id falls back from subscriptionStoreId to playbackStoreId to the queue id, so with both
     * store ids null and queue id 42 the id is "42"; a non-positive duration becomes null.
     */
    private fun PlayerQueueItem.song(): AppleMusicSong {
        val item = item
        return AppleMusicSong(
            id = item.subscriptionStoreId ?: item.playbackStoreId ?: playbackQueueId.toString(),
            title = item.title.orEmpty(),
            artist = item.artistName.orEmpty(),
            album = item.albumTitle,
            artworkUrl = item.getArtworkUrl(600, 600),
            durationMs = item.duration.toInt().takeIf { it > 0 },
        )
    }

    /**
     * Companion init blocks run when the engine class is first initialized, so both native
     * libraries are loaded, c++_shared first, before any controller is created.
     */
    private companion object {
        init {
            System.loadLibrary("c++_shared")
            System.loadLibrary("appleMusicSDK")
        }
    }
}
