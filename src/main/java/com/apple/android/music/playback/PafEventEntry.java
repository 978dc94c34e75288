package com.apple.android.music.playback;

/**
 * One stored play-activity event, as read back from the pafevents table.
 */
public final class PafEventEntry {
    public final MediaItemMetadata metadata;
    /** The event type, and the position where the event's play ended. */
    public final int status;
    public final long position;

    public PafEventEntry(MediaItemMetadata metadata) {
        this.metadata = metadata;
        status = metadata.eventType;
        position = metadata.itemEndPosition;
    }
}
