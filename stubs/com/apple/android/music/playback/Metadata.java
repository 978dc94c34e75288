// Stand-in ExoPlayer-shaped type for the playback library: metadata entries a format carries (for example ID3 frames).
package com.apple.android.music.playback;

import java.util.List;

public final class Metadata {
    private final List<Object> entries;

    public Metadata(List<Object> entries) {
        this.entries = entries;
    }

    public int length() {
        return entries.size();
    }

    public Object get(int index) {
        return entries.get(index);
    }
}
