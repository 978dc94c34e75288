package com.apple.android.music.playback;

/**
 * What a PriorityItem carries.
 */
public interface Payload {
}
