package com.apple.android.music.playback;

/**
 * An item played from a stream rather than from a store asset.
 */
public interface StreamableItem {
}
