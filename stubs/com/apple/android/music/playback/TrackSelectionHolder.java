// Stand-in ExoPlayer-shaped type for the playback library: holds the player's current track mapping (set when tracks are selected), what it selects
// for (context, clock, renderers, queue, preferred quality), the format played per item, and the listener (the internal player) told when
// selections must be made again.
package com.apple.android.music.playback;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.apple.android.music.playback.player.MediaPlayerContext;
import com.apple.android.music.playback.queue.PlaybackQueueManager;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

public class TrackSelectionHolder {
    public MappedTrackInfo currentMappedTrackInfo;
    public MediaPlayerContext playerContext;
    public PlaybackClock clock;
    public BaseRenderer[] renderers;
    public PlaybackQueueManager queue;
    public BandwidthListener listener;
    /** The format played for each item, by playback queue id. */
    public final HashMap<Long, TrackFormat> formats = new HashMap<>();
    public String preferredQuality;
    /** The selection parameters: track overrides and disabled renderers, none at first. */
    public final AtomicReference<PlaybackStateSnapshot> parameters =
            new AtomicReference<>(new PlaybackStateSnapshot(new SparseArray<>(), new SparseBooleanArray()));

    public TrackSelectionHolder(MediaPlayerContext playerContext, PlaybackClock clock, BaseRenderer[] renderers) {
        this.playerContext = playerContext;
        this.clock = clock;
        this.renderers = renderers;
    }

    public MappedTrackInfo getCurrentMappedTrackInfo() {
        return currentMappedTrackInfo;
    }

    public void setPreferredQuality(String preferredQuality) {
        this.preferredQuality = preferredQuality;
    }

    public void attachQueue(PlaybackQueueManager queue) {
        this.queue = queue;
    }
}
