/*
 * Holds one or more track Formats as a parcelable group that compares by contents and caches its
 * hash. The Parcel constructor reads the size and then each Format in the order writeToParcel
 * writes them, so the two must change together.
 */
package com.apple.android.music.playback;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public final class TrackGroup implements Parcelable {
    public static final Creator<TrackGroup> CREATOR;
    public int hashCode;
    public final Format[] formats;
    public final int size;

    public TrackGroup(Format... formatArr) {
        boolean notEmpty = false;
        if (formatArr.length > 0) {
            notEmpty = true;
        }
        // An empty array is rejected here.
        Assertions.checkArgument(notEmpty);
        this.formats = formatArr;
        this.size = formatArr.length;
    }

    public TrackGroup(Parcel parcel) {
        this.size = parcel.readInt();
        this.formats = new Format[this.size];
        for (int i = 0; i < this.size; i++) {
            // Each Format is read with Format's class loader.
            this.formats[i] = parcel.readParcelable(Format.class.getClassLoader());
        }
    }

    public final Format getFormat(int index) {
        return this.formats[index];
    }

    /**
     * Matches by identity, not equals, so a Format that is equal but a distinct object yields -1.
     */
    public final int indexOf(Format format) {
        int i = 0;
        while (true) {
            if (i >= this.formats.length) {
                break;
            } else if (format == this.formats[i]) {
                return i;
            } else {
                i++;
            }
        }
        return -1;
    }

    public final int hashCode() {
        // The hash is computed once and cached, with 0 meaning not yet computed, so a computed
        // value of 0 is recomputed on every call.
        if (this.hashCode == 0) {
            this.hashCode = Arrays.hashCode(this.formats) + 527;
        }
        return this.hashCode;
    }

    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || TrackGroup.class != o.getClass()) {
            return false;
        }
        TrackGroup trackGroup = (TrackGroup) o;
        return this.size == trackGroup.size && Arrays.equals(this.formats, trackGroup.formats);
    }

    public final int describeContents() {
        return 0;
    }

    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.size);
        for (int i = 0; i < this.size; i++) {
            dest.writeParcelable(this.formats[i], 0);
        }
    }

    static {
        CREATOR = new TrackGroupCreator();
    }
}
