// Stand-in ExoPlayer-shaped type for the playback library: identifies a media period by its uid and a sequence value.
package com.apple.android.music.playback;

public final class MediaPeriodId {
    public final Object uid;
    public final long value;

    public MediaPeriodId(Object uid, long value) {
        this.uid = uid;
        this.value = value;
    }
}
