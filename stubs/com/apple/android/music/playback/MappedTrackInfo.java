// Stand-in ExoPlayer-shaped type for the playback library: the track groups each renderer was offered, with the renderer's support for each group
// (adaptive) and each track (format support 0..4).
package com.apple.android.music.playback;

public final class MappedTrackInfo {
    private final TrackGroupArray[] rendererTrackGroups;
    private final int[][] adaptiveSupport;
    private final int[][][] trackSupport;

    public MappedTrackInfo(TrackGroupArray[] rendererTrackGroups, int[][] adaptiveSupport, int[][][] trackSupport) {
        this.rendererTrackGroups = rendererTrackGroups;
        this.adaptiveSupport = adaptiveSupport;
        this.trackSupport = trackSupport;
    }

    public int getRendererCount() {
        return rendererTrackGroups.length;
    }

    public TrackGroupArray getTrackGroups(int rendererIndex) {
        return rendererTrackGroups[rendererIndex];
    }

    public int getAdaptiveSupport(int rendererIndex, int groupIndex) {
        return adaptiveSupport[rendererIndex][groupIndex];
    }

    public int getTrackSupport(int rendererIndex, int groupIndex, int trackIndex) {
        return trackSupport[rendererIndex][groupIndex][trackIndex];
    }
}
