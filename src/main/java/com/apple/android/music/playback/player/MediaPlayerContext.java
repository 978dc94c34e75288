package com.apple.android.music.playback.player;

import android.content.Context;

import com.apple.android.music.playback.PlaybackConfigHolder;
import com.apple.android.music.playback.PlaybackConfigHolderImpl;
import com.apple.android.music.playback.QueueDatabaseProvider;
import com.apple.android.music.playback.StoreConfiguration;
import com.apple.android.music.playback.configuration.PlaybackStoreConfigurationProxy;
import com.apple.android.music.playback.model.PlayerMediaItem;

import java.io.File;

/**
 * What the player asks of its host: context, tokens, directories, network state, the stored
 * playback preferences and the store configuration.
 */
public interface MediaPlayerContext {
    Context getContext();

    boolean isReady();

    String getDeveloperToken();

    String getMusicUserToken();

    String getUserAgent();

    StoreConfiguration getPlaybackStoreConfiguration();

    PlaybackStoreConfigurationProxy getStoreConfigurationProxy();

    boolean hasInternetAccess();

    boolean checkAppleConnectivity();

    boolean isStreamingAllowed();

    boolean isOnWifi();

    File getFoothillDir();

    File getPlaybackQueueDir();

    File getPlayerCacheDir();

    long getAssetCacheSize();

    boolean isItemAllowed(PlayerMediaItem item);

    String getLocaleTag();

    boolean isSubscribed();

    boolean isHighQualityOnCellular();

    boolean isLosslessEnabled();

    boolean isLosslessOrAtmosEnabled();

    boolean isBitStreamSwitchingEnabled();

    boolean isVolumeNormalizationEnabled();

    boolean isExplicitContentAllowed();

    int getCrossfadeDuration();

    int getCrossfadeState();

    String getAudioQuality();

    int getAudioQualityCode(boolean dashAudioQualityIsSet);

    String getDolbyAtmosState();

    boolean isDolbyAtmosAlwaysOn();

    boolean isResolutionSupported(String resolution);

    PlaybackConfigHolder getTrackSelection();

    void setTrackSelection(PlaybackConfigHolderImpl trackSelection);

    void addListener(QueueDatabaseProvider listener);

    void removeListener(QueueDatabaseProvider listener);

    void addAssetCacheSizeListener(QueueDatabaseProvider listener);

    void clearData();
}
