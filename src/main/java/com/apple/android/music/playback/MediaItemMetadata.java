package com.apple.android.music.playback;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * What is known of a queue item for play activity: container, item and play modes.
 */
public final class MediaItemMetadata {
    public String title;
    public String subtitle;
    public long duration;
    public String sourceId;
    public long storeId;
    public long subscriptionStoreId;
    public long containerStoreId;
    public long containerPersistentId;
    public String containerCloudId;
    public String albumCloudId;
    public String globalContainerId;
    public String cloudLibraryUniversalId;
    public long effectiveStoreId;
    public long cloudId;
    public String containerId;
    public int containerType;
    public int mediaType;
    public int videoFlag;
    public final Map<String, Integer> playModes = new HashMap<>();
    public Bundle playbackInfo;
    public String sourceUrl;
    public int sourceMode;
    public Map<?, ?> subscriptionInfo;
    public Object stationMetadata;
}
