// Stand-in ExoPlayer-shaped type for the playback library: decides whether the player asks the media period to load more (up to 50 s ahead).
package com.apple.android.music.playback;

import com.apple.android.music.playback.player.MediaPlayerContext;

public final class PlaybackLoadControl {
    public final PlayerEvents owner;
    public final MediaPlayerContext playerContext;
    public long maxBufferUs = 50000000L;

    public PlaybackLoadControl(PlayerEvents owner, MediaPlayerContext playerContext) {
        this.owner = owner;
        this.playerContext = playerContext;
    }

    public boolean shouldContinueLoading(long bufferedDurationUs) {
        return bufferedDurationUs < maxBufferUs;
    }
}
