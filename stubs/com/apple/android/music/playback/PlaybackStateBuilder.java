// Stand-in ExoPlayer-shaped type for the playback library: edits a copy of a PlaybackStateSnapshot's track overrides and
// disabled renderers, and builds the new snapshot.
package com.apple.android.music.playback;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

import java.util.HashMap;
import java.util.Map;

public final class PlaybackStateBuilder {
    public final SparseArray<Map<TrackGroupArray, SelectionOverride>> selectionOverrides = new SparseArray<>();
    public final SparseBooleanArray rendererDisabledFlags;

    public PlaybackStateBuilder(PlaybackStateSnapshot snapshot) {
        for (int i = 0; i < snapshot.selectionOverrides.size(); i++) {
            selectionOverrides.put(snapshot.selectionOverrides.keyAt(i), new HashMap<>(snapshot.selectionOverrides.valueAt(i)));
        }
        rendererDisabledFlags = snapshot.rendererDisabledFlags.clone();
    }

    public PlaybackStateSnapshot build() {
        return new PlaybackStateSnapshot(selectionOverrides.clone(), rendererDisabledFlags.clone());
    }
}
