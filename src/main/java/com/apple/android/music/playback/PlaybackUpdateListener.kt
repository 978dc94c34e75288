package com.apple.android.music.playback

import com.apple.android.music.playback.model.PlayerQueueItem
import com.apple.android.music.playback.queue.AnalyticsContext

/** Told about lease, source and player updates; the asset cache reports to it. */
interface PlaybackUpdateListener {
    fun applyRendererSettings()
    fun onItemSourceResolved(mediaId: Long)
    fun onItemsRemoved(items: ArrayList<PlayerQueueItem>)
    fun onLeaseAcquireFailed(errorCode: Int)
    fun onLeaseError(errorCode: Int, s: String)
    fun onPlayerError(exception: Exception)
    fun onQueueEvent(context: AnalyticsContext)
    fun onSeekProcessed()
}
