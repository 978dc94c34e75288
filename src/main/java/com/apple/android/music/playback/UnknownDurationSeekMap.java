/*
 * Seek map that reports duration as -1 and resolves a seek time by passing the base's bitrate, the
 * time and the data start position to getPositionAtTime.
 */
package com.apple.android.music.playback;

public final class UnknownDurationSeekMap extends SeekMapBase implements SeekMap {

	@Override public final long getDurationUs() {
		return -1;
	}

	@Override
	public final long getSeekPosition(long timeUs) {
		return SeekMapBase.getPositionAtTime(bitrate, timeUs, this.dataStartPosition);
	}

	public UnknownDurationSeekMap(long dataStart, long dataSize, TrackHeader trackHeader) {
		super(trackHeader.bitrate, trackHeader.frameSize, dataStart, dataSize);
	}
}
