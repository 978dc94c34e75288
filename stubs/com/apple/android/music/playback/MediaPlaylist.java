// Stand-in ExoPlayer-shaped type for the playback library: a parsed HLS media playlist.
package com.apple.android.music.playback;

import java.util.List;

public final class MediaPlaylist {
    public final String baseUri;
    public final List<MediaSegment> segments;

    public MediaPlaylist(String baseUri, List<MediaSegment> segments) {
        this.baseUri = baseUri;
        this.segments = segments;
    }
}
