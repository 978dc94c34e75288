package com.apple.android.music.playback;

/**
 * What an asset load reports back with its result.
 */
public final class LoadCallbackInfo {
}
