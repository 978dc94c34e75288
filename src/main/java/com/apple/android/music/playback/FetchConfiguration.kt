package com.apple.android.music.playback

import com.apple.android.music.playback.player.MediaPlayerContext
import com.apple.android.music.playback.queue.PlaybackQueueManager
import com.apple.android.music.playback.queue.QueueState

/**
 * What a station loader reads from the source it fetches for.
 */
interface FetchConfiguration {
    fun readContext(): MediaPlayerContext?
    val stationId: String?
    val stationIdOverride: String?
    val stationHash: String?
    val isLiveStation: Boolean
    val playbackQueue: PlaybackQueueManager
    fun getCurrentQueueState(): QueueState
}
