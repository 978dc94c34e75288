package com.apple.android.music.playback.controller;

import com.apple.android.music.playback.queue.PlaybackQueueItemProvider;

/**
 * A prepare command on its way to the controller's handler thread.
 */
final class PrepareRequest {
    PlaybackQueueItemProvider itemProvider;
    int numberToPlay;
    boolean playWhenReady;
    int playbackIndex;
}
