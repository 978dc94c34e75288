package com.apple.android.music.playback;

/**
 * Hands out indexes one by one, then -1.
 */
public interface IndexSequence {
    int next();
}
