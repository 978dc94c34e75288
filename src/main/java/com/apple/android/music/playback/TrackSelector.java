/*
 * init stores a bandwidth listener and an allocator in fields that subclasses can read.
 * selectTracks maps renderers, track groups and a period to a TrackSelectionResult.
 */
package com.apple.android.music.playback;

public abstract class TrackSelector {

    public BandwidthListener listener;
    public Allocator allocator;

    public final void init(BandwidthListener listener, Allocator allocator) {
        this.listener = listener;
        this.allocator = allocator;
    }

    public abstract TrackSelectionResult selectTracks(Renderer[] renderers,
        TrackGroupArray trackGroups,
        MediaPeriodId periodId) throws PlaybackException;
}
