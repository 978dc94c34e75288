/*
 * Maps one long time value to another; each implementation defines the mapping.
 */
package com.apple.android.music.playback;

public interface TimeConverter {

    long mapTime(long sourceTime);
}
