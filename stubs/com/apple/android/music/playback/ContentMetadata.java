// Stand-in ExoPlayer-shaped type for the playback library: stream metadata announced in the response headers (the interval of in-band metadata).
package com.apple.android.music.playback;

import java.util.List;
import java.util.Map;

public final class ContentMetadata {
    public final int id;

    public ContentMetadata(int id) {
        this.id = id;
    }

    public static ContentMetadata parse(Map<String, List<String>> headers) {
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if ("icy-metaint".equalsIgnoreCase(header.getKey()) && !header.getValue().isEmpty()) {
                return new ContentMetadata(Integer.parseInt(header.getValue().get(0).trim()));
            }
        }
        return null;
    }
}
