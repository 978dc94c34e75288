package com.apple.android.music.playback

abstract class PlaybackPositionCallbacks {
    companion object {
        /**
         * The parameter type already rules out null. The callback is never invoked here.
         */
        fun checkPositionCallback(getPlaybackPositionExactCallback: () -> Long?) {
            // Only requires the callback to be non-null.
        }
    }
}
