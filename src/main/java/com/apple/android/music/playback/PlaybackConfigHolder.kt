package com.apple.android.music.playback

import com.apple.android.music.playback.player.MediaPlayerContext

/**
 * The track selection the player context hands out. As the context's config holder it gives the
 * context whose store configuration is used (playbackConfiguration) and reloadTask, which drops
 * the cached HLS key configuration so that it is resolved again.
 */
open class PlaybackConfigHolder() : QueueDatabaseProvider {
    lateinit var playbackConfiguration: MediaPlayerContext

    val reloadTask = Runnable { CachedConfigHolder.cachedConfig = HlsKeyConfiguration() }

    constructor(playbackConfiguration: MediaPlayerContext) : this() {
        this.playbackConfiguration = playbackConfiguration
    }

    private var loadHandler: PlaybackLoadHandler? = null

    /** Registered by a load handler, which asks again for its asset when the audio quality changes. */
    constructor(loadHandler: PlaybackLoadHandler, playbackConfiguration: MediaPlayerContext) : this(playbackConfiguration) {
        this.loadHandler = loadHandler
    }

    override fun notifyAudioQualityChanged() {
        loadHandler?.updateSessionState()
    }
}
