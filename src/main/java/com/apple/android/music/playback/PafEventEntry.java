package com.apple.android.music.playback;

/**
 * One stored play-activity event, as read back from the pafevents table.
 */
public final class PafEventEntry {
    public final MediaItemMetadata metadata;

    public PafEventEntry(MediaItemMetadata metadata) {
        this.metadata = metadata;
    }
}
