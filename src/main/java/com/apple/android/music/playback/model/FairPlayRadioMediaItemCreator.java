/*
 * Parcelable creator that rebuilds FairPlayRadioMediaItem through its Parcel constructor and
 * allocates typed arrays of it.
 */
package com.apple.android.music.playback.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class FairPlayRadioMediaItemCreator
implements Parcelable.Creator {
   public final Object createFromParcel(Parcel parcel) {
      return new FairPlayRadioMediaItem(parcel);
   }

   public final Object[] newArray(int size) {
      return new FairPlayRadioMediaItem[size];
   }
}
