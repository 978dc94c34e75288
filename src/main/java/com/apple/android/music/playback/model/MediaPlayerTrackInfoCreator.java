/*
 * Parcelable creator that rebuilds MediaPlayerTrackInfo through its Parcel constructor and
 * allocates typed arrays of it.
 */
package com.apple.android.music.playback.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class MediaPlayerTrackInfoCreator
implements Parcelable.Creator {
   public final Object createFromParcel(Parcel in) {
      return new MediaPlayerTrackInfo(in);
   }

   public final Object[] newArray(int size) {
      return new MediaPlayerTrackInfo[size];
   }
}
