package com.apple.android.music.playback

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Launches the two playback jobs of [owner] in [scope].
 */
internal class LaunchPlaybackJobs(
        private val scope: CoroutineScope,
        private val owner: PlaybackCacheHolder) {

    /**
     * Each job runs in its own coroutine, so neither waits for the other and their start order is
     * not fixed.
     */
    fun run() {
        scope.launch {
            SyncJob(owner).run()
        }
        scope.launch {
            PlaybackSyncContinuation(owner).run()
        }
    }
}
