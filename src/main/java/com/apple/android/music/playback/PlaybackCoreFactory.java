package com.apple.android.music.playback;

import android.os.Handler;

import com.apple.android.music.playback.player.MediaPlayerContext;

/**
 * Builds the playback core a controller drives. Its events are handled on the looper of the
 * handler passed in.
 */
public final class PlaybackCoreFactory {
    private PlaybackCoreFactory() {
    }

    public static PlaybackController create(MediaPlayerContext playerContext, Handler handler) {
        return new PlaybackController(playerContext, handler);
    }
}
