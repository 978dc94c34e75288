// Stand-in ExoPlayer-shaped type for the playback library: reads samples out of a container.
package com.apple.android.music.playback;

import java.io.IOException;

public interface Extractor {
    void seek(long position, long timeUs);

    int read(ExtractorInput input, PositionHolder seekPosition) throws IOException;
}
