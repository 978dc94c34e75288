/*
 * Turns one item's metadata into a ContentValues row whose keys are the pafevents column names.
 * The event type and end reason are also kept as separate fields. Most values are copied as they
 * are. Booleans become 0 or 1, the universal id is packed into 16 bytes, and the map-like fields
 * are Java-serialized. Across a Parcel the event travels as those two ints followed by the row.
 * writeToParcel and the private constructor must keep the same order.
 */
package com.apple.android.music.playback;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;

/**
 * A play-activity event on its way to the reporting service: the pafevents row of one item, with
 * its event type and end reason, which decide whether the service sends at once.
 */
public final class PlayActivityEvent implements Parcelable {
    public final int eventType;
    public final int eventEndReasonType;
    public final ContentValues values;

    public PlayActivityEvent(MediaItemMetadata m) {
        eventType = m.eventType;
        eventEndReasonType = m.eventEndReasonType;
        values = new ContentValues();
        values.put("containerType", m.containerType);
        values.put("containerAdamId", m.containerStoreId);
        values.put("containerCloudAlbumId", m.albumCloudId);
        values.put("playlistCloudId", m.playlistCloudId);
        values.put("universalLibraryId", m.cloudLibraryUniversalId);
        values.put("playlistGlobalId", m.playlistGlobalId);
        values.put("playlistVersionHash", m.playlistVersionHash);
        values.put("stationId", m.stationId);
        values.put("stationHash", m.stationHash);
        values.put("itemType", m.itemType);
        values.put("itemMediaType", m.mediaType);
        values.put("itemCloudId", m.cloudId);
        values.put("itemPurchaseId", m.itemPurchaseId);
        values.put("itemSubscriptionId", m.subscriptionStoreId);
        values.put("itemLyricsId", m.itemLyricsId);
        values.put("itemDuration", m.duration);
        values.put("itemStartPosition", m.itemStartPosition);
        values.put("itemEndPosition", m.itemEndPosition);
        values.put("eventType", m.eventType);
        values.put("eventEndReasonType", m.eventEndReasonType);
        values.put("eventReasonHintType", m.eventReasonHintType);
        // Booleans are stored as the integers 1 and 0, because the table has no boolean type.
        values.put("offline", m.offline ? 1 : 0);
        values.put("subscriptionEnabled", m.subscriptionEnabled ? 1 : 0);
        values.put("featureName", m.featureName);
        values.put("storeFrontId", m.storeFrontId);
        values.put("persistentId", m.persistentId);
        // When universalId is null the column is left out of the row instead of being put as null.
        if (m.universalId != null) {
            // ByteBuffer is big-endian by default, so bytes 0 to 7 hold the most significant half
            // of the UUID and bytes 8 to 15 the least significant half.
            values.put("universalId", ByteBuffer.allocate(16).putLong(m.universalId.getMostSignificantBits())
                .putLong(m.universalId.getLeastSignificantBits()).array());
        }
        values.put("timestamp", m.timestamp);
        values.put("timeZoneOffset", m.timeZoneOffset);
        values.put("privateEnabled", m.privateEnabled ? 1 : 0);
        values.put("recommendationId", m.recommendationId);
        values.put("timedMetadata", m.timedMetadata);
        // trackInfo, playMode and both audio quality fields go through serialize, so a null value
        // or a failed write stores a null column.
        values.put("trackInfo", serialize(m.trackInfo));
        values.put("clientAppPackageName", m.clientAppPackageName);
        values.put("clientAppVersion", m.clientAppVersion);
        values.put("displayType", m.displayType);
        values.put("lyricsLanguage", m.lyricsLanguage);
        values.put("audioVariantIndex", m.audioVariantIndex);
        values.put("playMode", serialize(m.playMode));
        values.put("audioQualityProvided", serialize(m.audioQualityProvided));
        values.put("audioQualityTargeted", serialize(m.audioQualityTargeted));
        values.put("reportingAdamId", m.reportingAdamId);
        values.put("debug", m.debug);
        values.put("userPreferenceLyricsSyllable", m.userPreferenceLyricsSyllable);
        values.put("attenuationAvailable", m.attenuationAvailable);
        values.put("vocalAttenuationDurationMs", m.vocalAttenuationDurationMs);
        values.put("isCollaborative", m.isCollaborative ? 1 : 0);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: the event type, the end
     * reason, then the ContentValues. Reordering either side would shift every field.
     */
    private PlayActivityEvent(Parcel in) {
        eventType = in.readInt();
        eventEndReasonType = in.readInt();
        values = ContentValues.CREATOR.createFromParcel(in);
    }

    /** The map columns are read back with ObjectInputStream, so they are stored Java-serialized. */
    private static byte[] serialize(Object map) {
        // A null field stays a null column instead of being turned into a serialized null.
        if (map == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(map);
            // Closing flushes the ObjectOutputStream's internal buffer. Without it, toByteArray
            // could return a truncated stream that cannot be read back.
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            // A value that cannot be serialized is stored as null, so the event is still recorded
            // without that column.
            return null;
        }
    }

    @Override
    public int describeContents() {
        // The parcel carries no file descriptors, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(eventType);
        dest.writeInt(eventEndReasonType);
        values.writeToParcel(dest, flags);
    }

    /**
     * Parcelable requires this CREATOR to rebuild events from a Parcel; newArray lets the
     * framework build typed arrays of them.
     */
    public static final Creator<PlayActivityEvent> CREATOR = new Creator<PlayActivityEvent>() {
        @Override
        public PlayActivityEvent createFromParcel(Parcel in) {
            return new PlayActivityEvent(in);
        }

        @Override
        public PlayActivityEvent[] newArray(int size) {
            return new PlayActivityEvent[size];
        }
    };
}
