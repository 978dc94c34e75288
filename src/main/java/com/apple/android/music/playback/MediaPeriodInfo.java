/*
 * Immutable record that pairs a media period with its start and end positions, all fixed at
 * construction.
 */
package com.apple.android.music.playback;

public final class MediaPeriodInfo {

	public final MediaPeriod period;

	public final long startPositionUs;

	public final long endPositionUs;

	public MediaPeriodInfo(MediaPeriod period, long startPositionUs, long endPositionUs) {
		this.period = period;
		this.startPositionUs = startPositionUs;
		this.endPositionUs = endPositionUs;
	}

}
