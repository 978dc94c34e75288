// Stand-in ExoPlayer-shaped type for the playback library: resolves a playlist entry against the playlist's URL.
package com.apple.android.music.playback;

import android.net.Uri;

import java.net.URI;

public final class UrlResolver {
    private UrlResolver() {
    }

    public static Uri resolve(String baseUri, String reference) {
        return Uri.parse(URI.create(baseUri).resolve(reference).toString());
    }
}
