// Stand-in ExoPlayer-shaped type for the playback library: a snapshot of playback parameters that can be sent in a Parcel:
// per renderer index, the track overrides by track group array and whether the renderer is disabled.
package com.apple.android.music.playback;

import android.os.Parcel;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import java.util.Map;

public final class PlaybackStateSnapshot {
    public final SparseArray<Map<TrackGroupArray, SelectionOverride>> selectionOverrides;
    public final SparseBooleanArray rendererDisabledFlags;

    public PlaybackStateSnapshot(Parcel in) {
        this(new SparseArray<>(), new SparseBooleanArray());
    }

    public PlaybackStateSnapshot(SparseArray<Map<TrackGroupArray, SelectionOverride>> selectionOverrides,
            SparseBooleanArray rendererDisabledFlags) {
        this.selectionOverrides = selectionOverrides;
        this.rendererDisabledFlags = rendererDisabledFlags;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PlaybackStateSnapshot)) {
            return false;
        }
        PlaybackStateSnapshot other = (PlaybackStateSnapshot) o;
        if (!rendererDisabledFlags.equals(other.rendererDisabledFlags)
                || selectionOverrides.size() != other.selectionOverrides.size()) {
            return false;
        }
        for (int i = 0; i < selectionOverrides.size(); i++) {
            if (!selectionOverrides.valueAt(i).equals(other.selectionOverrides.get(selectionOverrides.keyAt(i)))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        return rendererDisabledFlags.hashCode() + 31 * selectionOverrides.size();
    }
}
