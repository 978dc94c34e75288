// Stand-in ExoPlayer-shaped type for the playback library: a parsed HLS master playlist with its variant streams.
package com.apple.android.music.playback;

import android.net.Uri;

import java.util.Collections;
import java.util.List;

public final class VariantPlaylist {
    public static final VariantPlaylist EMPTY = new VariantPlaylist("", Collections.emptyList());

    public static final class Variant {
        public final Uri url;
        public final Format format;
        public final String audioGroupId;

        public Variant(Uri url, Format format, String audioGroupId) {
            this.url = url;
            this.format = format;
            this.audioGroupId = audioGroupId;
        }
    }

    public final String baseUri;
    public final List<Variant> variants;

    public VariantPlaylist(String baseUri, List<Variant> variants) {
        this.baseUri = baseUri;
        this.variants = variants;
    }
}
