/*
 * Parcelable creator that rebuilds a PlaybackStateSnapshot through its Parcel constructor and
 * allocates typed PlaybackStateSnapshot arrays of the requested size.
 */
package com.apple.android.music.playback;

import android.os.Parcel;
import android.os.Parcelable;

public final class PlaybackStateCreator implements Parcelable.Creator {

	@Override
	public final PlaybackStateSnapshot createFromParcel(Parcel in) {
		return new PlaybackStateSnapshot(in);
	}

	@Override
	public final PlaybackStateSnapshot[] newArray(int size) {
		return new PlaybackStateSnapshot[size];
	}
}
