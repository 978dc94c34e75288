package com.apple.android.music.playback;

import android.os.SystemClock;

import java.util.List;

/**
 * A {@link TrackSelection} that keeps one track and moves to another track only once the
 * selected one is blacklisted.
 */
public final class FallbackTrackSelection extends TrackSelectionBase {

	public int selectedIndex;

	/**
	 * @param group The {@link TrackGroup}. Must not be null.
	 * @param tracks The indices of the selected tracks within the {@link TrackGroup}. Must not be
	 *     null or empty. May be in any order.
	 * @param primaryTrackIndex The index in the {@link TrackGroup} of the track to select first.
	 */
	public FallbackTrackSelection(TrackGroup group, int[] tracks, int primaryTrackIndex) {
		super(group, tracks);
		Format primaryFormat = group.getFormat(primaryTrackIndex);
		// The primary track must be among tracks; otherwise selectedIndex becomes -1.
		selectedIndex = indexOf(primaryFormat);
	}

	@Override public int getSelectedIndex() {
		return selectedIndex;
	}

	@Override public int getSelectionReason() {
		return 0;
	}

	@Override public Object getSelectionData() {
		return null;
	}

	@Override public void updateSelection(
			long playbackPositionUs,
			long bufferedDurationUs,
			long availableDurationUs,
			List queue,
			long relativeToPositionUs) {
		long nowMs = SystemClock.elapsedRealtime();
		// See if we are already using a blacklisted track.
		if (!isBlacklisted(selectedIndex, nowMs)) {
			return;
		}
		// Try to select a non-blacklisted track.
		for (int i = length - 1; i >= 0; i--) {
			if (!isBlacklisted(i, nowMs)) {
				selectedIndex = i;
				return;
			}
		}
		// This should never happen.
		throw new IllegalStateException();
	}

}
