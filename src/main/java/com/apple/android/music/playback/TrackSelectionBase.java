package com.apple.android.music.playback;

import android.os.SystemClock;

import java.util.Arrays;

/**
 * A base class for {@link TrackSelection} implementations.
 */
public abstract class TrackSelectionBase implements TrackSelection {

	/**
	 * The selected {@link TrackGroup}.
	 */
	public final TrackGroup trackGroup;
	/**
	 * The number of selected tracks within the {@link TrackGroup}. Always greater than zero.
	 */
	public final int length;

	/**
	 * The indices of the selected tracks in {@link #trackGroup}, in the order of {@link #formats}.
	 */
	public final int[] formatIndices;
	/**
	 * The {@link Format}s of the selected tracks, sorted with {@link FormatComparator}.
	 */
	public final Format[] formats;
	/**
	 * Selected tracks' blacklisting timestamps, in the order of {@link #formats}.
	 */
	public final long[] blacklistUntil;

	// Lazily initialized hashcode.
	public int cachedHash;

	/**
	 * @param group The {@link TrackGroup}. Must not be null.
	 * @param tracks The indices of the selected tracks within the {@link TrackGroup}. Must not be
	 *     null or empty. May be in any order.
	 */
	public TrackSelectionBase(TrackGroup group, int... tracks) {
		Assertions.checkArgument(tracks.length > 0);
		this.trackGroup = (TrackGroup) Assertions.checkNotNull(group);
		this.length = tracks.length;
		// Set the formats, sorted with the format comparator.
		formats = new Format[length];
		for (int i = 0; i < tracks.length; i++) {
			formats[i] = group.getFormat(tracks[i]);
		}
		Arrays.sort(formats, new FormatComparator());
		// Set the format indices in the same order.
		formatIndices = new int[length];
		for (int i = 0; i < length; i++) {
			// Indices are recovered from the sorted formats, so formatIndices[i] always describes
			// formats[i].
			formatIndices[i] = group.indexOf(formats[i]);
		}
		blacklistUntil = new long[length];
	}

	@Override
	public void setPlaybackSpeed(float playbackSpeed) {
	}

	public final TrackGroup getTrackGroup() {
		return trackGroup;
	}

	public final int length() {
		return formatIndices.length;
	}

	public final Format getFormat(int index) {
		return formats[index];
	}

	public final int indexOf(int indexInTrackGroup) {
		for (int i = 0; i < length; i++) {
			if (formatIndices[i] == indexInTrackGroup) {
				return i;
			}
		}
		return -1;
	}

	public final int indexOf(Format format) {
		for (int i = 0; i < length; i++) {
			// Compares references, so only Format instances held by this selection match.
			if (formats[i] == format) {
				return i;
			}
		}
		return -1;
	}

	public final boolean isBlacklisted(int index, long nowMs) {
		return blacklistUntil[index] > nowMs;
	}

	public final boolean blacklist(int index, long blacklistDurationMs) {
		long nowMs = SystemClock.elapsedRealtime();
		// Refuses when no usable track would remain. An already blacklisted index is always
		// accepted; otherwise another non-blacklisted track must exist. With two tracks and track
		// 1 blacklisted, blacklisting track 0 returns false.
		boolean canBlacklist = isBlacklisted(index, nowMs);
		for (int i = 0; i < length && !canBlacklist; i++) {
			canBlacklist = i != index && !isBlacklisted(i, nowMs);
		}
		if (!canBlacklist) {
			return false;
		}
		long blacklistUntil = nowMs + blacklistDurationMs;
		// Handle overflow of the expiry time.
		if (((blacklistDurationMs ^ blacklistUntil) & (nowMs ^ blacklistUntil)) < 0) {
			blacklistUntil = Long.MAX_VALUE;
		}
		// max keeps a longer existing blacklist from being shortened.
		this.blacklistUntil[index] = Math.max(this.blacklistUntil[index], blacklistUntil);
		return true;
	}

	// Object overrides.

	@Override
	public final int hashCode() {
		// A computed hash of 0 is recomputed on each call. It depends only on final fields, so
		// caching stays consistent.
		if (cachedHash == 0) {
			// Identity hash matches equals, which compares groups by reference.
			int result = System.identityHashCode(trackGroup);
			result = 31 * result + Arrays.hashCode(formatIndices);
			cachedHash = result;
		}
		return cachedHash;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		TrackSelectionBase other = (TrackSelectionBase) obj;
		return trackGroup == other.trackGroup && Arrays.equals(formatIndices, other.formatIndices);
	}

}
