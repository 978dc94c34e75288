/*
 * Holds a song or music video as public fields, writes and reads them through a Parcel in one
 * fixed order, and derives the player's ids from them. The playback id falls back from
 * subscriptionStoreId to storeId to id. An id starting with "i." marks a library item, which
 * switches the source to library and exposes id as the cloud library id.
 */
package com.apple.android.music.playback;

import android.os.Parcel;

import com.apple.android.music.playback.model.PlayerMediaItem;

/**
 * A song or music video read from an Apple Music API answer. The ids come from its play
 * parameters; a library item's subscriptionStoreId is the catalog id it stands for.
 */
public class StreamItem2 implements PlayerMediaItem, PlayableMediaItem, Track {
    public String id;
    /**
     * 2 marks a video for hasVideo.
     */
    public int type;
    public String storeId;
    public String subscriptionStoreId;
    public String containerId;
    public int containerType;
    public String containerStoreId;
    public String playlistId;
    public String title;
    public String artistName;
    public String albumTitle;
    public long duration;
    /**
     * Passed to ArtworkUrls with the requested size and "bb" to build an artwork URL; null means
     * the item has no artwork.
     */
    public String artworkTemplate;
    public boolean explicitContent;
    public int contentRating;
    public String assetUrl;
    public boolean excludedFromRepeat;
    public String globalPlaylistId;
    /**
     * This field is not written to the parcel, so a copy rebuilt from a parcel always reads false
     * here.
     */
    public boolean autoPlayItem;

    public StreamItem2() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Booleans travel as ints, and
     * any value other than 1 reads back as false.
     */
    protected StreamItem2(Parcel parcel) {
        id = parcel.readString();
        type = parcel.readInt();
        storeId = parcel.readString();
        subscriptionStoreId = parcel.readString();
        containerId = parcel.readString();
        containerType = parcel.readInt();
        containerStoreId = parcel.readString();
        playlistId = parcel.readString();
        title = parcel.readString();
        artistName = parcel.readString();
        albumTitle = parcel.readString();
        duration = parcel.readLong();
        artworkTemplate = parcel.readString();
        explicitContent = parcel.readInt() == 1;
        contentRating = parcel.readInt();
        assetUrl = parcel.readString();
        excludedFromRepeat = parcel.readInt() == 1;
        globalPlaylistId = parcel.readString();
    }

    /**
     * The write order must match the Parcel constructor field for field; adding a field means
     * adding it at the same place on both sides.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(id);
        parcel.writeInt(type);
        parcel.writeString(storeId);
        parcel.writeString(subscriptionStoreId);
        parcel.writeString(containerId);
        parcel.writeInt(containerType);
        parcel.writeString(containerStoreId);
        parcel.writeString(playlistId);
        parcel.writeString(title);
        parcel.writeString(artistName);
        parcel.writeString(albumTitle);
        parcel.writeLong(duration);
        parcel.writeString(artworkTemplate);
        parcel.writeInt(explicitContent ? 1 : 0);
        parcel.writeInt(contentRating);
        parcel.writeString(assetUrl);
        parcel.writeInt(excludedFromRepeat ? 1 : 0);
        parcel.writeString(globalPlaylistId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<StreamItem2> CREATOR = new Creator<StreamItem2>() {
        @Override
        public StreamItem2 createFromParcel(Parcel parcel) {
            return new StreamItem2(parcel);
        }

        @Override
        public StreamItem2[] newArray(int size) {
            return new StreamItem2[size];
        }
    };

    @Override
    public int getType() {
        return type;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getArtistName() {
        return artistName;
    }

    @Override
    public String getAlbumTitle() {
        return albumTitle;
    }

    @Override
    public String getSubscriptionStoreId() {
        // Example: with subscriptionStoreId null and storeId "123" this returns "123"; when both
        // are null it returns null.
        return subscriptionStoreId != null ? subscriptionStoreId : storeId;
    }

    /** The catalog id when there is one, else the item's own id. */
    @Override
    public String getPlaybackStoreId() {
        String catalogId = getSubscriptionStoreId();
        // Example: with both store ids null and id "i.abc", the playback id is "i.abc".
        return catalogId != null ? catalogId : id;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public String getArtworkUrl(int width, int height) {
        // Returns null when there is no template, instead of building a URL.
        return artworkTemplate != null ? ArtworkUrls.buildArtworkUrl(width, height, artworkTemplate, "bb") : null;
    }

    @Override
    public boolean isExplicitContent() {
        return explicitContent;
    }

    @Override
    public int getContentRating() {
        return contentRating;
    }

    @Override
    public String getAssetUrl() {
        return assetUrl;
    }

    /** Library items have ids of the form "i.…". */
    @Override
    public int getPlaybackSource() {
        // Returns 2 for a library item and 1 otherwise; a null id counts as a store item.
        return id != null && id.startsWith("i.") ? 2 : 1;
    }

    @Override
    public String getSource() {
        return getPlaybackSource() == 2 ? "library" : "store";
    }

    @Override
    public boolean hasVideo() {
        return type == 2;
    }

    /** Only items with play parameters can be played. */
    @Override
    public boolean isPlayableContent() {
        // Only storeId decides this, so an item that has just a subscriptionStoreId or an id is
        // not playable.
        return storeId != null;
    }

    @Override
    public boolean isExcludedFromRepeat() {
        return excludedFromRepeat;
    }

    /** An album track's album is its container. */
    @Override
    public String getAlbumSubscriptionStoreId() {
        // The container's store id is returned whatever containerType says.
        return containerStoreId;
    }

    @Override
    public String getGlobalPlaylistId() {
        return globalPlaylistId;
    }

    @Override
    public String getCloudLibraryUniversalId() {
        // Null for store items, so only ids starting with "i." are returned.
        return getPlaybackSource() == 2 ? id : null;
    }

    @Override
    public boolean isAutoPlayItem() {
        return autoPlayItem;
    }

    @Override
    public void setAutoPlayItem(boolean autoPlayItem) {
        this.autoPlayItem = autoPlayItem;
    }

    @Override
    public long getPrimaryStoreId() {
        try {
            // Example: "123" gives 123, while null, "abc" or a number too large for a long all
            // give 0, so 0 means there is no usable numeric store id.
            return storeId != null ? Long.parseLong(storeId) : 0L;
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
