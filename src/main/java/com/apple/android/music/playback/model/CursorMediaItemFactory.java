/*
 * Rebuilds a PlayerMediaItem from the parceled bytes in the data column of the cursor's current
 * row, using a pooled Parcel.
 */
package com.apple.android.music.playback.model;

import android.database.Cursor;
import android.os.Parcel;

/**
 * Reads the media item of the current row of a CursorProvider cursor.
 */
public final class CursorMediaItemFactory {
    private CursorMediaItemFactory() {
    }

    public static PlayerMediaItem create(Cursor cursor) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the cursor has no data
        // column.
        byte[] data = cursor.getBlob(cursor.getColumnIndexOrThrow("data"));
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the read position at the end of the data, so it is reset to 0
            // before reading.
            parcel.setDataPosition(0);
            return parcel.readParcelable(CursorMediaItemFactory.class.getClassLoader());
        } finally {
            // The parcel returns to the pool even when reading throws.
            parcel.recycle();
        }
    }
}
