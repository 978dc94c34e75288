package com.apple.android.music.playback.model;

/**
 * A playable item of the queue: song (type 1), music video (type 2) or other media.
 */
public interface PlayerMediaItem {
    int getType();

    String getTitle();

    String getArtistName();

    String getAlbumTitle();

    String getSubscriptionStoreId();

    String getPlaybackStoreId();

    long getDuration();

    String getArtworkUrl(int width, int height);

    boolean isExplicitContent();

    int getContentRating();

    String getAssetUrl();

    /** 1 store, 2 library. */
    int getPlaybackSource();

    String getSource();

    boolean hasVideo();

    boolean isPlayableContent();

    boolean isExcludedFromRepeat();

    String getAlbumSubscriptionStoreId();

    String getGlobalPlaylistId();

    String getCloudLibraryUniversalId();

    /** The numeric store id, 0 without one. */
    long getPrimaryStoreId();

    /** Set on items an auto-play provider hands out. */
    boolean isAutoPlayItem();

    void setAutoPlayItem(boolean autoPlayItem);

    /** A catalog asset from the store's play endpoint, the kind the playback cache keeps. */
    default boolean isPlaybackAsset() {
        return getSourceType() == 3;
    }

    /** A live radio stream rather than an item with its own asset. */
    default boolean isLiveRadio() {
        return false;
    }

    /** Where the asset comes from: 1 purchased, 2 uploaded, 3 catalog. */
    default int getSourceType() {
        return 3;
    }

    /** How a downloaded asset is stored: 1 a file whose key data is loaded, 2 HLS; 0 for a streamed item. */
    default int getAssetFormat() {
        return 0;
    }

    /** The query an item is played from ("catalogid=…&islibrary=…"), null without one. */
    default String getPlaybackQuery() {
        return null;
    }
}
