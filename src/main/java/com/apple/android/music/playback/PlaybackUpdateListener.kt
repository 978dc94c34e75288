package com.apple.android.music.playback

import com.apple.android.music.playback.model.PlayerQueueItem
import com.apple.android.music.playback.queue.AnalyticsContext
import com.apple.android.music.playback.queue.PlaybackModeContainer
import com.apple.android.music.playback.queue.PlaybackQueueItemsAdded
import com.apple.android.music.playback.queue.PlaybackQueueManager
import com.apple.android.music.playback.queue.PlaybackQueueUpdate

/** Told about queue, lease, buffering and player updates; the asset cache reports to it. */
interface PlaybackUpdateListener {
    fun applyRendererSettings()
    fun notifyBufferedPosition(index: Int)
    fun notifyBufferingUpdate(index: Int)
    fun onItemSourceResolved(mediaId: Long)
    fun onItemUpdated(manager: PlaybackQueueManager, item: PlayerQueueItem)
    fun onItemsAdded(queueItemsAdded: PlaybackQueueItemsAdded)
    fun onItemsRemoved(items: ArrayList<PlayerQueueItem>)
    fun onLeaseAcquireFailed(errorCode: Int)
    fun onLeaseError(errorCode: Int, s: String)
    fun onPlaybackModeChanged(modeContainer: PlaybackModeContainer)
    fun onPlayerError(exception: Exception)
    fun onQueueError(exception: Exception)
    fun onQueueEvent(context: AnalyticsContext)
    fun onQueueReplaced(manager: PlaybackQueueManager)
    fun onQueueReset(manager: PlaybackQueueManager)
    fun onQueueUpdated(manager: PlaybackQueueManager, update: PlaybackQueueUpdate)
    fun onSeekProcessed()
}
