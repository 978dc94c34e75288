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
}
