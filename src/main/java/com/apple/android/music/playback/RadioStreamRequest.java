/*
 * Carries a stream URL plus string pairs and moves them across a Parcel. writeToParcel writes the
 * URL, the pair count, then each key and value, and CREATOR rebuilds the object through the Parcel
 * constructor, which reads them back in that order.
 */
package com.apple.android.music.playback;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * A radio stream: its URL plus named values such as the key server and certificate URLs.
 */
public class RadioStreamRequest extends HashMap<String, String> implements Parcelable {
    private String streamUrl;

    public RadioStreamRequest() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: URL, count, then that many key and value
     * pairs; changing one side without the other misreads every later value.
     */
    protected RadioStreamRequest(Parcel parcel) {
        streamUrl = parcel.readString();
        int size = parcel.readInt();
        for (int i = 0; i < size; i++) {
            // A key that appears twice keeps its last value, since put replaces the earlier one.
            put(parcel.readString(), parcel.readString());
        }
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(streamUrl);
        // The count goes first so the reader knows how many pairs follow; pairs are written in
        // HashMap iteration order, which need not match the order they were put in.
        parcel.writeInt(size());
        for (Entry<String, String> entry : entrySet()) {
            parcel.writeString(entry.getKey());
            parcel.writeString(entry.getValue());
        }
    }

    public static final Creator<RadioStreamRequest> CREATOR = new Creator<RadioStreamRequest>() {
        @Override
        public RadioStreamRequest createFromParcel(Parcel parcel) {
            return new RadioStreamRequest(parcel);
        }

        @Override
        public RadioStreamRequest[] newArray(int size) {
            return new RadioStreamRequest[size];
        }
    };
}
