// Stand-in ExoPlayer-shaped type for the playback library: makes the MediaSource for a uri.
package com.apple.android.music.playback;

import android.net.Uri;

public interface MediaSourceFactory {
    MediaSource createMediaSource(Uri uri);
}
