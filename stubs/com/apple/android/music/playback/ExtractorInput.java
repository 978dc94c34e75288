// Stand-in ExoPlayer-shaped type for the playback library: input an extractor reads and peeks from.
package com.apple.android.music.playback;

public interface ExtractorInput {
    boolean peekFully(int offset, int length, boolean allowEndOfInput, byte[] target);

    boolean advancePeekPosition(int length, boolean allowEndOfInput);
}
