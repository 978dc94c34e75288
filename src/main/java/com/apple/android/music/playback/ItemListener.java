package com.apple.android.music.playback;

/** Told when a queue item's source is started or its media source refreshes. */
public interface ItemListener {
    void onItemRefreshed();
}
