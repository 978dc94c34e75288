/*
 * Parcelable creator that rebuilds a PlaybackRequest through its Parcel constructor and allocates
 * typed PlaybackRequest arrays of the requested size.
 */
package com.apple.android.music.playback;

import android.os.Parcel;
import android.os.Parcelable;

public final class PlaybackRequestCreator implements Parcelable.Creator {
	@Override
	public final PlaybackRequest createFromParcel(Parcel in) {
		return new PlaybackRequest(in);
	}

	@Override
	public final PlaybackRequest[] newArray(int size) {
		return new PlaybackRequest[size];
	}
}
