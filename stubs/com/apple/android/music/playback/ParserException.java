// Stand-in ExoPlayer-shaped type for the playback library: thrown when media or a playlist cannot be parsed.
package com.apple.android.music.playback;

import java.io.IOException;

public class ParserException extends IOException {
    public ParserException(String message) {
        super(message);
    }
}
