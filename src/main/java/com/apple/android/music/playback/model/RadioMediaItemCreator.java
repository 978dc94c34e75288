/*
 * Parcelable creator that rebuilds RadioMediaItem through its Parcel constructor and allocates
 * typed arrays of it.
 */
package com.apple.android.music.playback.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class RadioMediaItemCreator
implements Parcelable.Creator {
   public final Object createFromParcel(Parcel aParcel) {
      return new RadioMediaItem( aParcel );
   }

   public final Object[] newArray(int aCount) {
      return new RadioMediaItem[aCount];
   }
}
