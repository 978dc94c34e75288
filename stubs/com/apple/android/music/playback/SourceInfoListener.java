// Stand-in ExoPlayer-shaped type for the playback library: told when a media source knows (or refreshes) its timeline.
package com.apple.android.music.playback;

public interface SourceInfoListener {
    void onSourceInfoRefreshed(MediaSource source, Timeline timeline);
}
