/*
 * Gives out the player context for an Android context; each call builds a new PlaybackContext
 * around the context it is given.
 */
package com.apple.android.music.playback.player;

import android.content.Context;

import com.apple.android.music.playback.PlaybackContext;

/**
 * Creates the player context of this process.
 */
public final class MediaPlayerContextFactory {
    private MediaPlayerContextFactory() {
    }

    public static MediaPlayerContext createPlayerContext(Context context) {
        return new PlaybackContext(context);
    }
}
