package com.apple.android.music.playback

import com.apple.android.music.playback.queue.PlaybackQueueManager
import com.apple.android.music.playback.queue.PlaybackQueueManagerImpl

class PlaybackQueueBinder {

    var playbackQueueManager: PlaybackQueueManager? = null
    fun bindPlaybackQueue(playbackQueueManager: PlaybackQueueManagerImpl) {
        // The queue manager is not stored here.
    }

    /**
     * Only AudioPlaybackRenderer instances get this binder as queueBinder; the as? cast skips
     * other renderer types.
     */
    fun bindRenderers(renderers: Array<BaseRenderer>) {
        for (renderer in renderers) {
            (renderer as? AudioPlaybackRenderer)?.queueBinder = this
        }
    }
}
