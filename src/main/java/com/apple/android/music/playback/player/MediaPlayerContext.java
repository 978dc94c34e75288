package com.apple.android.music.playback.player;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.apple.android.music.playback.PlaybackConfigHolder;
import com.apple.android.music.playback.PlaybackConfigHolderImpl;
import com.apple.android.music.playback.PlayerSessionBuilder;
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

    /** Registers a player part that is told when the audio quality preferences change. */
    void registerComponent(QueueDatabaseProvider component);

    void unregisterComponent(QueueDatabaseProvider component);

    File getStorageDirectory();

    boolean isAssetCheckDisabled();

    Bundle createPlaybackInfo(boolean dashAudioQualityIsSet);

    /** Called by the controller before and after its playback core starts; a context built ready needs neither. */
    default void initialize() {
    }

    default void start() {
    }

    /** The storefront the session builder holds. */
    default String getStoreFrontId() {
        return PlayerSessionBuilder.getInstance(getContext()).getStoreFrontId();
    }

    default String getAcceptLanguage() {
        return getLocaleTag();
    }

    /** Whether qualities follow the network (bit stream switching); otherwise the Wi-Fi choice is used. */
    default boolean shouldAdaptToNetwork() {
        return isBitStreamSwitchingEnabled();
    }

    default boolean isOnUnmeteredNetwork() {
        ConnectivityManager manager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null && !manager.isActiveNetworkMetered();
    }

    default boolean isHighQualityStreamingAllowed() {
        return isOnWifi() || isHighQualityOnCellular();
    }

    /** Songs stream over HLS when the lossless or Dolby Atmos flavors are wanted. */
    default boolean isHlsPlaybackEnabled() {
        return isLosslessOrAtmosEnabled();
    }

    /** 0 streams; 1 plays only downloaded or cached assets, when streaming is not allowed. */
    default int getPlaybackMode() {
        return isStreamingAllowed() ? 0 : 1;
    }

    default boolean isQualityAvailable(String quality) {
        return isResolutionSupported(quality);
    }

    /** Whether stored play activity can be sent now: tokens are set and Apple is reachable. */
    default boolean canSendPlayActivity() {
        return isReady() && checkAppleConnectivity();
    }

    /** A config holder for this context's store configuration. */
    default PlaybackConfigHolder getConfigHolder() {
        return new PlaybackConfigHolder(this);
    }
}
